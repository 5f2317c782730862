/*
 * Binds each attachment to a row showing its file name, or its URL when the name is null. Taps are
 * wired only when isRemovable is set. They then go to the single stored listener, which either
 * setOnRemoveListener or setAttachmentClickCallback fills, and the later call replaces the earlier
 * one.
 */
package co.valmera.app.ui.tutor.composemessage

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.databinding.ItemAttachmentBinding
import co.valmera.app.ui.base.BasePresenter

/** Lists a message's attachments by file name. */
class AttachmentAdapter(
    private val context: Context,
    private val attachments: ArrayList<Attachment>,
    val presenter: BasePresenter<*>?,
    val isClickable: Boolean,
    val isRemovable: Boolean
) : RecyclerView.Adapter<AttachmentAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemAttachmentBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Null until a listener is set; until then a tap does nothing.
     */
    private var onRemove: ((Attachment) -> Unit)? = null

    /** With isRemovable, a tap on an attachment hands it to the listener to remove. */
    fun setOnRemoveListener(listener: (Attachment) -> Unit) {
        onRemove = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemAttachmentBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvFileName.text = attachments[position].fileName ?: attachments[position].url
        // The position is read at tap time through bindingAdapterPosition, not captured at bind
        // time, so the item passed matches the row after rows shift.
        if (isRemovable) holder.binding.tvFileName.setOnClickListener { onRemove?.invoke(attachments[holder.bindingAdapterPosition]) }
    }

    override fun getItemCount() = attachments.size

    // ---- folder detail ----
    interface AttachmentClickCallback {
        fun onAttachmentClicked(attachment: Attachment)
    }

    /**
     * Wraps the callback as the remove listener, so it shares that slot and the isRemovable
     * condition that wires taps.
     */
    fun setAttachmentClickCallback(callback: AttachmentClickCallback) = setOnRemoveListener { callback.onAttachmentClicked(it) }
}
