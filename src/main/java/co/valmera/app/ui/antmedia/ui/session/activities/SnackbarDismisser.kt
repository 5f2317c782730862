/*
 * Dismisses the activity's snackbar only when it is currently shown.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

class SnackbarDismisser(private val activity: HMSLiveClassActivity) {
    suspend fun run() {
        if (activity.snackbar?.isShown == true) activity.snackbar?.dismiss()
    }
}
