package mj

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import co.valmera.app.data.model.notices.history.Attachment
import java.io.File
import java.net.URLConnection

/** Files picked or made on the device: their kind by mime type, their path, their attachment. */
object FileUtils {
    @JvmStatic
    fun isImageFile(mimeType: String?) = mimeType?.startsWith("image/") == true

    // ---- folder detail ----
    /** Whether a file's format (its extension, as "png") is an image's. */
    @JvmStatic
    fun isImageFormat(format: String?) =
        format != null && android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(format.lowercase())?.startsWith("image/") == true

    @JvmStatic
    fun isAudioFile(mimeType: String?) = mimeType?.startsWith("audio/") == true

    @JvmStatic
    fun isDocumentFile(mimeType: String?) =
        mimeType != null && (mimeType.startsWith("application/") || mimeType.startsWith("text/"))

    /**
     * The file path for a path or uri string. A content uri is copied into the app's cache under
     * its display name, so it can be read and uploaded like any file.
     */
    @JvmStatic
    fun getPath(context: Context, uriString: String): String {
        val uri = Uri.parse(uriString)
        return when (uri.scheme) {
            null -> uriString
            "file" -> uri.path ?: uriString
            else -> {
                val copy = File(context.cacheDir, displayName(context, uri))
                context.contentResolver.openInputStream(uri)?.use { input ->
                    copy.outputStream().use { input.copyTo(it) }
                }
                copy.absolutePath
            }
        }
    }

    /** A not yet uploaded attachment for a path or uri string. */
    @JvmStatic
    fun createAttachment(pathOrUri: String, context: Context): Attachment {
        val path = getPath(context, pathOrUri)
        return Attachment().apply {
            localPath = path
            pathUri = if (Uri.parse(pathOrUri).scheme == null) Uri.fromFile(File(path)) else Uri.parse(pathOrUri)
            fileName = File(path).name
        }
    }

    // ---- chat ----
    /** The file's mime type by its name, or a plain binary type when the name tells none. */
    @JvmStatic
    fun getMimeType(file: File): String = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"

    private fun displayName(context: Context, uri: Uri): String {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) return it.getString(0)
        }
        return uri.lastPathSegment?.substringAfterLast('/') ?: "file_${System.currentTimeMillis()}"
    }

    // ---- profiles ----
    /** Opens a local file in an app that views its type. */
    @JvmStatic
    fun openFile(context: Context, file: File) {
        val type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type)
            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            android.widget.Toast.makeText(context, co.valmera.app.R.string.no_app_to_open_file, android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /** A profile photo is from 1 KB up to 10 MB. */
    @JvmStatic
    fun isValidProfileImageSize(file: File) = file.length() in 1024L..10L * 1024 * 1024
}
