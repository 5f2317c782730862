/*
 * Dismisses the activity's snackbar only when one exists and is currently shown.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

internal class SnackbarDismisser(private val activity: LiveSessionActivity) {

    fun run() {
        if (activity.snackbar != null && activity.snackbar!!.isShown) {
            activity.snackbar?.dismiss()
        }
    }
}
