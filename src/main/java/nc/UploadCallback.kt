package nc

import co.valmera.app.data.model.notices.history.Attachment

/** Hears how a file upload goes. */
interface UploadCallback {
    fun onProgress(totalSize: Long?)
    fun onSuccess(attachment: Attachment)
    fun onFailure(exception: Exception)
}
