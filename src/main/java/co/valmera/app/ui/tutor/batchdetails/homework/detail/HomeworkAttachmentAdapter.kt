/*
 * Adapter over the attachment list it is given, with several setter names that lead to the same
 * state. setHomeworkIds and setHomeworkId both set the source ids, and setCollapsed inverts into
 * setShowAll. Opening a file adds batchId, sourceId and subSourceId to its URL as query
 * parameters.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.detail

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.databinding.ItemHomeworkAttachmentBinding

/**
 * A homework's files (or a student's answers): two rows until setShowAll(true). A tap opens the
 * file in a viewer and tells the listener.
 */
class HomeworkAttachmentAdapter(
    private val context: Context,
    private val attachments: ArrayList<Attachment>,
    private val batchId: String,
    private var listener: AttachmentClickListener
) : RecyclerView.Adapter<HomeworkAttachmentAdapter.ViewHolder>() {

    interface AttachmentClickListener {
        fun onAttachmentClicked(item: Attachment) {}

        // ---- student homework ----
        /** A file taken off the list in edit mode. */
        fun onAttachmentRemoved(attachment: Attachment) {}
    }

    /**
     * False caps getItemCount at COLLAPSED_COUNT, so only the first rows are bound.
     */
    private var showAll = false
    private var sourceId: String? = null
    private var subSourceId: String? = null

    /** The homework (and student homework) the files belong to, sent along when one is opened. */
    fun setSourceIds(sourceId: String, subSourceId: String?) {
        this.sourceId = sourceId
        this.subSourceId = subSourceId
    }

    fun setHomeworkIds(homeworkId: String, studentHwId: String) = setSourceIds(homeworkId, studentHwId)

    fun setShowAll(showAll: Boolean) {
        this.showAll = showAll
        notifyDataSetChanged()
    }

    fun clearAttachments() {
        attachments.clear()
        notifyDataSetChanged()
    }

    fun addAttachments(list: ArrayList<Attachment>) {
        attachments.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Passing the adapter's own list (from getItems) empties it, because clear runs before addAll.
     */
    fun updateList(list: ArrayList<Attachment>) {
        attachments.clear()
        addAttachments(list)
    }

    // ---- student homework ----
    private var editMode = false

    fun setListener(listener: AttachmentClickListener) {
        this.listener = listener
    }

    fun setHomeworkId(homeworkId: String, studentHwId: String?) = setSourceIds(homeworkId, studentHwId)

    fun setCollapsed(collapsed: Boolean) = setShowAll(!collapsed)

    fun clearItems() = clearAttachments()

    /**
     * Null is ignored, and then nothing is notified.
     */
    fun addItems(list: ArrayList<Attachment>?) = list?.let { addAttachments(ArrayList(it)) }

    /**
     * Returns the live list, not a copy; changes made through it are not notified.
     */
    fun getItems() = attachments

    /**
     * position indexes the whole list, not only the rows shown; an index outside it throws.
     */
    fun updateItem(position: Int, attachment: Attachment) {
        attachments[position] = attachment
        notifyItemChanged(position)
    }

    /** In edit mode a long press takes the file off the list. */
    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    /**
     * Five attachments show two rows while collapsed and five once showAll is true; one attachment
     * shows one row either way.
     */
    override fun getItemCount() = if (showAll) attachments.size else minOf(attachments.size, COLLAPSED_COUNT)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemHomeworkAttachmentBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val attachment = attachments[position]
        // Without a fileName the row shows the last segment of the URL's path, so a path ending in
        // /files/sheet.pdf shows sheet.pdf.
        holder.binding.tvFileName.text = attachment.fileName ?: Uri.parse(attachment.url).lastPathSegment
        holder.binding.root.setOnClickListener {
            listener.onAttachmentClicked(attachment)
            // Unset ids go as empty values, so all three parameters are always present.
            val uri = Uri.parse(attachment.url).buildUpon()
                .appendQueryParameter("batchId", batchId)
                .appendQueryParameter("sourceId", sourceId.orEmpty())
                .appendQueryParameter("subSourceId", subSourceId.orEmpty())
                .build()
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // When no app can handle the URI nothing opens, but the listener has already been told
            // of the click.
            if (intent.resolveActivity(context.packageManager) != null) context.startActivity(intent)
        }
        holder.binding.root.setOnLongClickListener {
            if (editMode) {
                attachments.remove(attachment)
                notifyDataSetChanged()
                listener.onAttachmentRemoved(attachment)
            }
            // Returning editMode consumes the long press only in edit mode.
            editMode
        }
    }

    class ViewHolder(val binding: ItemHomeworkAttachmentBinding) : RecyclerView.ViewHolder(binding.root)

    companion object {
        private const val COLLAPSED_COUNT = 2
    }
}
