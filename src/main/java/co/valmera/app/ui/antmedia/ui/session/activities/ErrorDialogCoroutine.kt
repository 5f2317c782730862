package co.valmera.app.ui.antmedia.ui.session.activities

internal class ErrorDialogCoroutine(private val activity: HMSLiveClassActivity) {
    /**
     * Dismisses any open snackbar dialog, clears the error state and resets the timer to zero.
     */
    operator fun invoke() {
        if(activity.snackbarDialog != null)
            activity.snackbarDialog?.dismiss()
        activity.clearErrorState()
        activity.resetTimer(0L)
    }
}
