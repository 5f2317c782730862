/*
 * Progress arrives as a nullable Long; success hands back an Attachment and failure the Exception.
 */
package nc

import co.valmera.app.data.model.notices.history.Attachment

/** Hears how a file upload goes: progress, the uploaded attachment, or the failure. */
interface UploadCallback {
    fun onProgress(progress: Long?)
    fun onSuccess(attachment: Attachment)
    fun onFailure(exception: Exception)
}
