/*
 * Sends the file body with a blocking PUT to the signed url and reports the outcome to the
 * listener. All of it runs on the calling thread, which therefore must not be the main thread. The
 * listener must be set before upload, which reads it once the request finishes.
 */
package mj

import co.valmera.app.data.model.notices.history.Attachment
import data.DataManager
import nc.UploadCallback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.IOException

/**
 * Uploads one file to a signed url with a PUT, on the calling thread. The file is then at the url
 * without its signature.
 */
class S3FileUploader(
    private val file: File,
    private val signedUrl: String?,
    private val key: String?,
    private val mimeType: String?,
    private val dataManager: DataManager
) {
    private var listener: UploadCallback? = null

    fun setUploadListener(listener: UploadCallback) {
        this.listener = listener
    }

    fun upload() {
        try {
            val request = Request.Builder()
                .url(signedUrl!!)
                .put(file.asRequestBody(mimeType?.toMediaTypeOrNull()))
                .build()
            // use closes the response; a non-2xx status throws, so the catch below reports it with
            // the key and code.
            OkHttpClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Upload of $key failed: ${response.code}")
            }
            listener?.onProgress(file.length())
            listener?.onSuccess(Attachment().apply {
                // Dropping the query strips the signature: "host/dir/a.pdf?sig=…" becomes
                // "host/dir/a.pdf".
                url = signedUrl.substringBefore('?')
                fileName = file.name
                localPath = file.absolutePath
            })
        } catch (e: Exception) {
            // Any failure, a null url included, reaches onFailure, and onSuccess is not called.
            listener?.onFailure(e)
        }
    }
}
