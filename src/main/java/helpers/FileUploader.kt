/*
 * Reads the whole file into memory, base64-encodes it into a JSON body with its name, and posts it
 * through the data manager, all off the main thread; the result comes back on the main thread. The
 * callback is read only when the result arrives, so with no callback set the result is dropped.
 */
package helpers

import android.util.Base64
import android.webkit.MimeTypeMap
import co.valmera.app.data.model.notices.history.Attachment
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import upload.UploadCallback
import java.io.File

/** Uploads one file to the server and reports the uploaded attachment (its url and format). */
class FileUploader(private val file: File, private val dataManager: DataManager) {
    private var callback: UploadCallback? = null
    private var disposable: Disposable? = null

    fun setCallback(callback: UploadCallback) {
        this.callback = callback
    }

    fun execute() {
        disposable = Observable.fromCallable {
            JsonObject().apply {
                addProperty("filename", file.name)
                addProperty("data", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
            }
        }.flatMap { dataManager.uploadFile(dataManager.getAccessToken(), it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                callback?.onProgress(file.length())
                // Progress is reported only once, as the full length, and only on success.
                callback?.onSuccess(Attachment().apply {
                    localPath = file.path
                    fileName = file.name
                    // The response must hold a url under data.
                    url = response.getAsJsonObject("data").get("url").asString
                    // The extension of the file name, for example pdf for notes.pdf.
                    format = MimeTypeMap.getFileExtensionFromUrl(file.name)
                    isUploaded = 1
                })
            }, { callback?.onFailure(if (it is Exception) it else Exception(it)) })
    }
}
