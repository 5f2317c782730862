/*
 * Dismisses snackbar3 when it is set, then the activity's dialogs, then passes 0 to
 * updateSessionTime.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

internal class ErrorDialogCoroutine(private val activity: HMSLiveClassActivity) {
    operator fun invoke() {
        if(activity.snackbar3 != null)
            activity.snackbar3?.dismiss()
        activity.dismissDialogs()
        activity.updateSessionTime(0L)
    }
}
