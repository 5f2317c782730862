/*
 * Progress is nullable, so an implementation must handle a report with no progress value.
 */
package upload

import co.valmera.app.data.model.notices.history.Attachment

/** What a file upload reports: its progress, the uploaded attachment, or the failure. */
interface UploadCallback {
    fun onProgress(progress: Long?)
    fun onSuccess(attachment: Attachment)
    fun onFailure(exception: Exception)
}
