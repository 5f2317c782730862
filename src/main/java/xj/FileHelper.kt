/*
 * Helpers for downloaded files: an extension allow-list, a record name derived from the download
 * URL, and a media scan of a saved file.
 */
package xj

import android.content.Context
import android.media.MediaScannerConnection
import java.io.File
import java.security.MessageDigest

/** Downloaded files: which kinds the app keeps a record of, and how they are named in it. */
object FileHelper {
    private val supportedExtensions = setOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "zip", "jpg", "jpeg", "png", "mp3", "mp4")

    /**
     * The extension is the text after the last dot, lowercased; a name without a dot gives an
     * empty extension and never passes, e.g. "Notes.PDF" passes but "README" does not.
     */
    @JvmStatic
    fun isSupported(fileName: String) = fileName.substringAfterLast('.', "").lowercase() in supportedExtensions

    /** The SHA-256 of the URL, in hex: the name a download is recorded under. */
    @JvmStatic
    fun hashOf(url: String?): String =
        MessageDigest.getInstance("SHA-256").digest(url.orEmpty().toByteArray()).joinToString("") { "%02x".format(it) }

    /** Lets the media store see the new file. */
    @JvmStatic
    fun scanFile(file: File, context: Context) {
        // No MIME types and no callback are passed, so the scanner works out the type and the
        // caller is not told when the scan ends.
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
    }
}
