/*
 * Shows a dialog listing the permissions a screen will request, one row each with icon, title and
 * reason, and turns the outcome into exactly one Callback call. The local proceeded flag links the
 * two listeners. The positive button sets it before the dialog closes, so the dismiss listener
 * that follows skips onDismiss. Back, an outside tap (when cancelable) or any other close gives
 * onDismiss.
 */
package dialogs

import android.app.Activity
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R
import co.valmera.app.data.model.base.Permissions

/**
 * Explains the permissions a screen is about to ask for; Proceed asks, closing it is a dismissal.
 */
class PermissionDialog(
    private val activity: Activity,
    private val title: String,
    private val permissions: ArrayList<Permissions>,
    private val callback: Callback,
    private val cancelable: Boolean?
) {
    interface Callback {
        fun onProceed()
        fun onDismiss()
    }

    fun show() {
        // Local to each show call, so each dialog tracks its own outcome.
        var proceeded = false
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(permissionList())
            .setCancelable(cancelable ?: true)
            .setPositiveButton(R.string.proceed) { _, _ ->
                proceeded = true
                callback.onProceed()
            }
            .setOnDismissListener { if (!proceeded) callback.onDismiss() }
            .show()
    }

    /** One row per permission: its icon, title and why it is needed. */
    private fun permissionList() = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        // Paddings and the 72 by 72 icon size are raw pixel values, not scaled for density.
        setPadding(48, 24, 48, 0)
        permissions.forEach { permission ->
            addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 12, 0, 12)
                addView(ImageView(activity).apply { setImageResource(permission.icon) }, LinearLayout.LayoutParams(72, 72))
                addView(TextView(activity).apply {
                    // Title and explanation share one TextView, separated by a line break.
                    text = "${permission.title}\n${permission.text}"
                    setPadding(24, 0, 0, 0)
                })
            })
        }
    }
}
