/*
 * Mostly stateless helpers for nullable ints, messages and platform intents. The one stateful part
 * is the titled progress dialog, kept in a single shared field. showProgressDialog(activity,
 * message, title) and hideProgressDialog therefore work as a pair, and only one such dialog exists
 * at a time. The other dialog helpers return their dialog and leave dismissing it to the caller.
 */
package mj

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast
import co.valmera.app.R
import com.google.android.material.snackbar.Snackbar
import java.text.NumberFormat

/**
 * Small checks on nullable numbers and the shared dialog, snackbar and toast helpers.
 */
object CollectionUtils {
    /**
     * Null counts as not one; isZero likewise treats null as not zero.
     */
    @JvmStatic
    fun isOne(value: Int?) = value == 1

    @JvmStatic
    fun isZero(value: Int?) = value == 0

    /** An id counts as set when it is present and not the -1 marker. */
    @JvmStatic
    fun isSet(value: Int?) = value != null && value != -1

    /**
     * True for null and for -1; isUnset(0) is false, because 0 counts as set.
     */
    @JvmStatic
    fun isUnset(value: Int?) = !isSet(value)

    /**
     * Null is never greater, so isGreaterThan(null, -5) is false.
     */
    @JvmStatic
    fun isGreaterThan(value: Int?, than: Int) = value != null && value > than

    @JvmStatic
    fun logException(e: Exception) {
        Log.e("CollectionUtils", e.message, e)
    }

    /**
     * Each call makes a new dialog that a back press can't close; the caller holds it and must
     * dismiss it.
     */
    @JvmStatic
    fun showProgressDialog(activity: Activity): ProgressDialog = ProgressDialog(activity).apply {
        setMessage(activity.getString(R.string.please_wait))
        setCancelable(false)
        show()
    }

    /**
     * Same as showProgressDialog(activity), but with the loading text.
     */
    @JvmStatic
    fun showLoadingDialog(activity: Activity): ProgressDialog = ProgressDialog(activity).apply {
        setMessage(activity.getString(R.string.loading))
        setCancelable(false)
        show()
    }

    @JvmStatic
    fun showSnackbar(activity: Activity, view: View, message: String?) {
        // A null message shows an empty snackbar rather than failing.
        Snackbar.make(view, message ?: "", Snackbar.LENGTH_LONG).show()
    }

    @JvmStatic
    fun showToast(context: Context, message: String?) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    // ---- coins ----
    /** Whole numbers with the locale's grouping, as counts are shown. */
    @JvmStatic
    fun getNumberFormat(): NumberFormat = NumberFormat.getIntegerInstance()

    /**
     * ContextCompat picks the right platform call for the device's API level.
     */
    @JvmStatic
    fun getDrawable(resId: Int, context: Context): android.graphics.drawable.Drawable? =
        androidx.core.content.ContextCompat.getDrawable(context, resId)

    // ---- tutor tools ----
    /** Opens the phone's dialler with the number filled in. */
    @JvmStatic
    fun callNumber(context: Context, mobile: String?) {
        // ACTION_DIAL only fills in the dialler and leaves placing the call to the user, so no
        // call permission is needed.
        context.startActivity(android.content.Intent(android.content.Intent.ACTION_DIAL, android.net.Uri.parse("tel:$mobile")))
    }

    // ---- user profile ----
    /** Opens the SMS app or the mail app with the user's number or address. */
    @JvmStatic
    fun sendSms(context: Context, mobile: String?) {
        // A null number leaves the recipient blank; sendEmail does the same for a null address.
        context.startActivity(android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("smsto:" + (mobile ?: ""))))
    }

    @JvmStatic
    fun sendEmail(context: Context, email: String?) {
        context.startActivity(android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:" + (email ?: ""))))
    }
    // ---- fee management ----
    /** Copies of the batches, so the copies' selection can change without touching the originals. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T : co.valmera.app.data.model.base.BatchBaseModel> copy(list: List<T>): ArrayList<T> =
        ArrayList(list.map { it.clone() as T })

    // ---- chat window ----
    @JvmStatic
    fun copyToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        // Replaces whatever the clipboard held.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("message", text))
    }

    // ---- folder detail ----
    private var progressDialog: ProgressDialog? = null

    /** Shows the progress dialog with a title and a message, in place of the one open. */
    @JvmStatic
    fun showProgressDialog(activity: Activity, message: String?, title: String?) {
        // Dismissing first means a second call replaces the dialog instead of stacking one the
        // shared field no longer points to.
        progressDialog?.dismiss()
        progressDialog = ProgressDialog(activity).apply {
            setTitle(title)
            setMessage(message)
            setCancelable(false)
            show()
        }
    }

    @JvmStatic
    fun hideProgressDialog() {
        progressDialog?.dismiss()
        // Clearing the field lets a later call start fresh and drops the reference to the activity
        // the dialog used.
        progressDialog = null
    }

    // ---- assign test ----
    /** A file may be uploaded when it holds at least 1 KB and at most 40 MB. */
    @JvmStatic
    fun isValidFile(file: java.io.File) = file.length() in 1024L..40L * 1024 * 1024
    // ---- course store ----
    /** Opens a web link in the device's browser. */
    @JvmStatic
    fun openUrl(context: Context, url: String?) {
        // Null or empty urls are ignored instead of starting a view intent with no data.
        if (url.isNullOrEmpty()) return
        context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)))
    }

    // ---- live room ----
    /** Logs an error the screen recovers from. */
    @JvmStatic
    fun w(e: Exception) = ErrorLogger.w(e)
}
