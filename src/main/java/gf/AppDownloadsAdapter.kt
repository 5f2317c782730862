/*
 * Binds attachments to rows showing the file name, a failed-upload label and an optional remove
 * button. canRemove decides whether the remove button shows, and canOpen whether a tap opens the
 * file. Removing the file is left to the listener set with setOnRemoveListener. updateItem swaps
 * one attachment in place and redraws only that row.
 */
package gf

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.databinding.ItemRemarkAttachmentBinding
import mf.StudentHwPresenter

/**
 * Files a tutor attaches to remarks: each row names the file and whether its upload failed;
 * removable rows have a remove button, openable ones open in a viewer when tapped.
 */
class AppDownloadsAdapter(
    private val context: Context,
    private val attachments: ArrayList<Attachment>,
    private val presenter: StudentHwPresenter<*>,
    private val canOpen: Boolean,
    private val canRemove: Boolean
) : RecyclerView.Adapter<AppDownloadsAdapter.ViewHolder>() {

    private var onRemove: ((Attachment?) -> Unit)? = null

    fun setOnRemoveListener(listener: (Attachment?) -> Unit) {
        onRemove = listener
    }

    fun updateItem(position: Int, attachment: Attachment) {
        attachments[position] = attachment
        notifyItemChanged(position)
    }

    override fun getItemCount() = attachments.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemRemarkAttachmentBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val attachment = attachments[position]
        holder.binding.tvFileName.text = attachment.fileName
        // The failed label shows only when isUploaded is 2; FileUploader marks a finished upload
        // with 1.
        holder.binding.tvUploadFailed.visibility = if (attachment.isUploaded == 2) View.VISIBLE else View.GONE
        holder.binding.ivRemove.visibility = if (canRemove) View.VISIBLE else View.GONE
        // With no listener set, a tap on remove does nothing.
        holder.binding.ivRemove.setOnClickListener { onRemove?.invoke(attachment) }
        holder.binding.root.setOnClickListener {
            if (canOpen && attachment.url.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse(attachment.url), presenter.getMimeType(attachment.url))
                // The viewer starts only if some app can handle the intent; otherwise the tap does
                // nothing, where startActivity would throw ActivityNotFoundException.
                if (intent.resolveActivity(context.packageManager) != null) context.startActivity(intent)
            }
        }
    }

    class ViewHolder(val binding: ItemRemarkAttachmentBinding) : RecyclerView.ViewHolder(binding.root)
}
