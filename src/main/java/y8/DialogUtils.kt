/*
 * Builds non-cancelable alert dialogs whose buttons call the given lambdas, then shows them later
 * with a message through showMessage. Both public builders go through build; they differ only in
 * that showOkDialog treats -1 as no negative button.
 */
package y8

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * The live room's alert dialogs: built once without a message, then shown with the message of the
 * moment.
 */
object DialogUtils {
    /** A dialog with one button, or two when negativeButtonRes is not -1; it is not shown yet. */
    @JvmStatic
    fun showOkDialog(
        context: Context,
        @StringRes positiveButtonRes: Int,
        @StringRes negativeButtonRes: Int,
        onPositive: () -> Unit,
        onNegative: () -> Unit
    ): AlertDialog = build(context, positiveButtonRes, negativeButtonRes.takeIf { it != -1 }, onPositive, onNegative)

    /** A dialog with a positive and a negative button; it is not shown yet. */
    @JvmStatic
    fun showTwoButtonDialog(
        context: Context,
        @StringRes positiveButtonRes: Int,
        @StringRes negativeButtonRes: Int,
        onPositive: () -> Unit,
        onNegative: () -> Unit
    ): AlertDialog = build(context, positiveButtonRes, negativeButtonRes, onPositive, onNegative)

    /** Puts the message in the dialog and shows it when it is not up yet. */
    @JvmStatic
    fun showMessage(dialog: AlertDialog, message: String?) {
        // Replacing the message of a dialog already on screen updates it in place, so repeated
        // calls reuse one dialog instead of stacking new ones.
        dialog.setMessage(message)
        if (!dialog.isShowing) dialog.show()
    }

    /**
     * A null negativeButtonRes leaves the negative button out; the positive button is always
     * added, and since the dialog cannot be cancelled by back or an outside touch, the buttons are
     * the way to close it.
     */
    private fun build(
        context: Context,
        positiveButtonRes: Int,
        negativeButtonRes: Int?,
        onPositive: () -> Unit,
        onNegative: () -> Unit
    ): AlertDialog = AlertDialog.Builder(context)
        // An empty message keeps the message view in the layout, so later messages show.
        .setMessage("")
        .setCancelable(false)
        .setPositiveButton(positiveButtonRes) { _, _ -> onPositive() }
        .apply { if (negativeButtonRes != null) setNegativeButton(negativeButtonRes) { _, _ -> onNegative() } }
        .create()
}
