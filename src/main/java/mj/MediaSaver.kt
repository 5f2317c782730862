/*
 * Builds file locations inside the app's own storage. Voice memos get a timestamped file under an
 * audio folder. Downloads get paths in the app's downloads folder; those helpers only build paths
 * and never check that a file exists.
 */
package mj

import android.content.Context
import java.io.File

/** Where the app writes the media it records. */
object MediaSaver {
    /** A new, empty audio file in the app's files, or null when it can't be made. */
    @JvmStatic
    fun createAudioFile(context: Context): File? = try {
        // Falls back to internal files when external storage isn't available.
        val folder = File(context.getExternalFilesDir(null) ?: context.filesDir, "audio")
        // mkdirs does nothing when the folder already exists.
        folder.mkdirs()
        File(folder, "voice_memo_${System.currentTimeMillis()}.m4a").apply { createNewFile() }
    } catch (e: Exception) {
        null
    }

    // ---- profiles ----
    /** The app's own downloads folder, or null when storage is not available. */
    @JvmStatic
    fun getDownloadDirectory(context: Context): String? =
        context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS)?.absolutePath

    /** Where a download of that name is (or would be) kept. */
    @JvmStatic
    fun getDownloadedFile(context: Context, fileName: String): File? = getDownloadDirectory(context)?.let { File(it, fileName) }

    // ---- online batch ----
    /** Where a background file download goes when no folder is named: the app's downloads folder. */
    @JvmStatic
    fun getDefaultDirectory(context: Context): String? = getDownloadDirectory(context)

    /** The downloaded file of that name in the default folder. */
    @JvmStatic
    fun getFile(context: Context, fileName: String): File? = getDownloadedFile(context, fileName)
}
