package mj

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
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
                val copy = File(context.cacheDir, displayName(context, uri).substringAfterLast('/')
                    .takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "file_${System.currentTimeMillis()}")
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
        val intent = getOpenFileIntent(context, file)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            android.widget.Toast.makeText(context, co.valmera.app.R.string.no_app_to_open_file, android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /** A profile photo is from 1 KB up to 10 MB. */
    @JvmStatic
    fun isValidProfileImageSize(file: File) = file.length() in 1024L..10L * 1024 * 1024

    // ---- chat window ----
    /** A chat attachment is from 1 KB up to 40 MB. */
    @JvmStatic
    fun isValidSize(file: File) = file.length() in 1024L..40L * 1024 * 1024

    @JvmStatic
    fun getPathFromUri(context: Context, uriString: String): String = getPath(context, uriString)

    /** The icon of a file by its name's extension: a picture, a PDF, audio, or any other document. */
    @JvmStatic
    fun getFileIconRes(fileName: String?): Int = when (fileName?.substringAfterLast('.')?.lowercase()) {
        "jpg", "jpeg", "png", "gif", "webp" -> co.valmera.app.R.drawable.ic_image_gray
        "pdf" -> co.valmera.app.R.drawable.ic_pdf_file
        "mp3", "m4a", "aac", "wav" -> co.valmera.app.R.drawable.ic_audiotrack
        else -> co.valmera.app.R.drawable.ic_doc_gray
    }

    /** The kind of a file by its name's extension, as a label ("PDF", "Image"...); empty when not known. */
    @JvmStatic
    fun getFileTypeLabel(context: Context, fileName: String?): String = when (fileName?.substringAfterLast('.')?.lowercase()) {
        "jpg", "jpeg", "png", "gif", "webp" -> context.getString(co.valmera.app.R.string.image)
        "pdf" -> "PDF"
        "mp3", "m4a", "aac", "wav" -> context.getString(co.valmera.app.R.string.audio)
        null, "" -> ""
        else -> context.getString(co.valmera.app.R.string.document)
    }

    // ---- online batch ----
    /** An intent that opens the file in an app that views its type. */
    @JvmStatic
    fun getOpenFileIntent(context: Context, file: File?): android.content.Intent {
        val type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(file!!.extension.lowercase()) ?: "*/*"
        return android.content.Intent(android.content.Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file), type)
            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
