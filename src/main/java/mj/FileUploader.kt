/*
 * Reads the whole file and base64-encodes it into a JSON body with its name. It posts that body
 * through the data manager off the main thread. The reply's data.url becomes an uploaded
 * Attachment handed to the callback, and any throwable is passed on as an Exception, wrapped when
 * it isn't one. setCallback must come before execute, since the callback is read as events arrive.
 */
package mj

import android.util.Base64
import co.valmera.app.data.model.notices.history.Attachment
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import nc.UploadCallback
import java.io.File

/** Uploads one file to the server; the callback hears the uploaded attachment on the main thread. */
class FileUploader(private val file: File, private val dataManager: DataManager) {
    private var callback: UploadCallback? = null

    fun setCallback(callback: UploadCallback) {
        this.callback = callback
    }

    fun execute() {
        callback?.onProgress(file.length())
        Observable.fromCallable {
            val body = JsonObject()
            body.addProperty("filename", file.name)
            // NO_WRAP keeps the base64 on one line, with no line breaks inside the JSON string.
            body.addProperty("data", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
            body
        }.flatMap { dataManager.uploadFile(dataManager.getAccessToken(), it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                callback?.onSuccess(Attachment().apply {
                    localPath = file.absolutePath
                    fileName = file.name
                    url = response.getAsJsonObject("data").get("url").asString
                    isUploaded = 1
                })
            }, { callback?.onFailure(it as? Exception ?: Exception(it)) })
    }
}
