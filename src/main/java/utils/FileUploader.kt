/*
 * Uploads one file as the raw body of an HTTP PUT to the given url, on an IO thread, and reports
 * back on the main thread. The callback is read only when the upload ends, so it must be set by
 * then. cancel disposes the subscription, so after that neither success nor failure is delivered.
 */
package utils

import android.webkit.MimeTypeMap
import co.valmera.app.data.model.notices.history.Attachment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import nc.UploadCallback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.IOException

/**
 * Uploads one file with a PUT to the upload url a screen was given, in the background; the callback
 * hears the uploaded attachment (at that url) or the failure on the main thread.
 */
class FileUploader(private val file: File, private val uploadUrl: String) {
    private var callback: UploadCallback? = null
    private var disposable: Disposable? = null

    fun setCallback(callback: UploadCallback) {
        this.callback = callback
    }

    fun execute() {
        disposable = Observable.fromCallable {
            val request = Request.Builder().url(uploadUrl).put(file.asRequestBody()).build()
            OkHttpClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Upload of ${file.name} failed: ${response.code}")
            }
            // A non-2xx status throws before this point, so the attachment is built only after a
            // successful upload; its url is the upload url itself.
            Attachment().apply {
                url = uploadUrl
                fileName = file.name
                format = MimeTypeMap.getFileExtensionFromUrl(file.name)
                localPath = file.absolutePath
                isUploaded = 1
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Progress is reported once, as the whole file length, just before success.
                callback?.onProgress(file.length())
                callback?.onSuccess(it)
            }, { callback?.onFailure(it as? Exception ?: Exception(it)) })
    }

    /** Stops the upload; its callback hears nothing more. */
    fun cancel(mayInterruptIfRunning: Boolean) {
        disposable?.dispose()
    }
}
