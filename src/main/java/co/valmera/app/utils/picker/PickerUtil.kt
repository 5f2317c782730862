/*
 * Wraps five activity-result launchers: several or one photo, several or one document, and a
 * camera preview. launchPicker picks the launcher from a type string and the multiple flag. Each
 * launcher's callback hands its result to the matching constructor callback, and the photo and
 * document ones skip an empty or cancelled pick. A camera bitmap is first written to a JPEG in the
 * cache directory and passed on as a file uri.
 */
package co.valmera.app.utils.picker

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File

/**
 * Picks photos or documents through the system pickers, or takes a camera photo, and hands the
 * chosen uris to the screen's callbacks. At most maxCount items are passed on. Made while the
 * screen is created, as the result launchers must be.
 */
class PickerUtil(
    private val activity: Activity,
    private val maxCount: Int,
    callback: ActivityResultCaller,
    private val onPhotosPicked: ((List<Uri>) -> Unit)? = null,
    private val onDocumentsPicked: ((List<Uri>) -> Unit)? = null,
    private val onImageCaptured: ((Uri?) -> Unit)? = null
) {
    // ---- student homework ----
    /** The form with a callback for every kind of pick; the kinds this picker has no picker for stay unused. */
    constructor(
        activity: Activity, maxCount: Int, callback: ActivityResultCaller, onPhotosPicked: ((List<Uri>) -> Unit)?,
        onVideosPicked: ((List<Uri>) -> Unit)?, onAudioPicked: ((List<Uri>) -> Unit)?, onDocumentsPicked: ((List<Uri>) -> Unit)?,
        onFilesPicked: ((List<Uri>) -> Unit)?, onImageCaptured: ((Uri?) -> Unit)?
    ) : this(activity, maxCount, callback, onPhotosPicked, onDocumentsPicked, onImageCaptured)

    private val photos = callback.registerForActivityResult(ActivityResultContracts.GetMultipleContents()) {
        // Only the first maxCount are kept, e.g. with maxCount 5 and 8 photos chosen the callback
        // gets the first 5.
        if (it.isNotEmpty()) onPhotosPicked?.invoke(it.take(maxCount))
    }
    private val photo = callback.registerForActivityResult(ActivityResultContracts.GetContent()) {
        // Single picks ignore maxCount.
        if (it != null) onPhotosPicked?.invoke(listOf(it))
    }
    private val documents = callback.registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
        if (it.isNotEmpty()) onDocumentsPicked?.invoke(it.take(maxCount))
    }
    private val document = callback.registerForActivityResult(ActivityResultContracts.OpenDocument()) {
        if (it != null) onDocumentsPicked?.invoke(listOf(it))
    }
    private val camera = callback.registerForActivityResult(ActivityResultContracts.TakePicturePreview()) {
        // A cancelled capture yields null, which is passed on as is; otherwise the saved file's
        // uri is passed.
        onImageCaptured?.invoke(it?.let { bitmap -> save(bitmap) })
    }

    /** type is "photo", "document" or "camera"; multiple lets the user choose several. */
    fun launchPicker(type: String, multiple: Boolean) {
        // Any other type string launches nothing.
        when (type) {
            "photo" -> if (multiple) photos.launch("image/*") else photo.launch("image/*")
            "document" -> if (multiple) documents.launch(DOCUMENT_TYPES) else document.launch(DOCUMENT_TYPES)
            "camera" -> camera.launch(null)
        }
    }

    private fun save(bitmap: Bitmap): Uri {
        // The name carries the current time in milliseconds so each capture gets its own file.
        val file = File(activity.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    companion object {
        /**
         * Any application or text mime type, used by both document launchers.
         */
        private val DOCUMENT_TYPES = arrayOf("application/*", "text/*")
    }
}
