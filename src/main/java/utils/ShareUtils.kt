/*
 * Shares a bitmap with text by saving the bitmap to the shared image store and sending its content
 * uri, either through a chooser or straight to WhatsApp.
 */
package utils

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import co.valmera.app.data.model.leaderboard.WhatsAppSharingContent

/** Shares a picture with its text, through the chooser or straight to WhatsApp. */
object ShareUtils {
    private const val WHATSAPP_PACKAGE = "com.whatsapp"

    /**
     * Uses the system display density and truncates: 10 dp at density 2.75 gives 27.
     */
    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    @JvmStatic
    fun shareBitmap(bitmap: Bitmap, activity: Activity, text: String?) {
        activity.startActivity(Intent.createChooser(imageIntent(activity, bitmap, text), null))
    }

    @JvmStatic
    fun shareOnWhatsApp(activity: Activity, content: WhatsAppSharingContent) {
        // Without a bitmap, only the text is sent.
        val intent = content.bitmap?.let { imageIntent(activity, it, content.text) }
            ?: Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, content.text)
        activity.startActivity(intent.setPackage(WHATSAPP_PACKAGE))
    }

    private fun imageIntent(activity: Activity, bitmap: Bitmap, text: String?): Intent {
        // insertImage returns null when saving fails, and the share then falls back to the text
        // alone.
        val uri = MediaStore.Images.Media.insertImage(activity.contentResolver, bitmap, "share", null)
            ?: return Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        return Intent(Intent.ACTION_SEND)
            .setType("image/*")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
            .putExtra(Intent.EXTRA_TEXT, text)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
