/*
 * show opens the dialog and then uploads the paths in order. Each file is read, Base64-encoded,
 * posted and turned into an Attachment. A failure on one file becomes a failed entry and the chain
 * goes on, so the listener receives one attachment per path in path order. Cancel disposes the
 * chain and reports a cancellation instead of a result.
 */
package j9

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.util.Base64
import co.valmera.app.R
import co.valmera.app.data.model.notices.history.Attachment
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Uploads local files to the server one by one behind a progress dialog that can cancel. Each
 * file comes back as an attachment: its url with isUploaded 1, or isUploaded 2 when it failed.
 */
class AttachmentUploadTask(
    private val activity: Activity,
    private val paths: ArrayList<String>,
    private val dataManager: DataManager,
    private val listener: UploadListener
) {
    interface UploadListener {
        /**
         * The default forwards to onCancelled, so an implementer may override either one.
         */
        fun onUploadCancelled() = onCancelled()
        fun onUploadComplete(attachmentsArray: ArrayList<Attachment>)

        // ---- student homework ----
        /** The cancel as the student's homework screen names it. */
        fun onCancelled() {}
    }

    // ---- student homework ----
    /** The form the student's homework screen calls, with the data manager as its upload config. */
    constructor(activity: Activity, paths: ArrayList<String>, uploadConfig: DataManager, listener: UploadListener, isPublic: Boolean) :
            this(activity, paths, uploadConfig, listener)

    /**
     * Set in show and kept so that the Cancel button can stop the chain.
     */
    private var disposable: Disposable? = null

    fun show() {
        val dialog = ProgressDialog(activity)
        dialog.setMessage(activity.getString(R.string.uploading_files))
        // Back and outside taps do not close the dialog; only the Cancel button does.
        dialog.setCancelable(false)
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel)) { _, _ ->
            disposable?.dispose()
            listener.onUploadCancelled()
        }
        dialog.show()
        // concatMap uploads one file at a time and starts file N+1 only after file N finishes,
        // which keeps results in path order.
        disposable = Observable.fromIterable(paths)
            .concatMap { path -> upload(path) }
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ attachments ->
                dialog.dismiss()
                listener.onUploadComplete(ArrayList(attachments))
            }, {
                dialog.dismiss()
                // If the chain as a whole fails, every path is reported as failed, so the listener
                // still gets one entry per path.
                listener.onUploadComplete(ArrayList(paths.map { failed(it) }))
            })
    }

    private fun upload(path: String): Observable<Attachment> {
        val file = File(path)
        // fromCallable moves the file read onto the io scheduler and turns a read failure into an
        // error that onErrorReturn handles.
        return Observable.fromCallable {
            val body = JsonObject()
            body.addProperty("filename", file.name)
            // NO_WRAP gives a single line with no newlines; for example, 3 bytes encode to 4
            // characters.
            body.addProperty("data", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
            body
        }.flatMap { dataManager.uploadFile(dataManager.getAccessToken(), it) }
            .map { response ->
                Attachment().apply {
                    localPath = path
                    fileName = file.name
                    // A response without data.url throws here and is caught by onErrorReturn,
                    // which marks the file failed.
                    url = response.getAsJsonObject("data").get("url").asString
                    isUploaded = 1
                }
            }
            .onErrorReturn { failed(path) }
    }

    /**
     * A failed entry has no url and isUploaded 2.
     */
    private fun failed(path: String) = Attachment().apply {
        localPath = path
        fileName = File(path).name
        isUploaded = 2
    }
}
