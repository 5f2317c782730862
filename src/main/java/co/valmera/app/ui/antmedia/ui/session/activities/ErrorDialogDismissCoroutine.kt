package co.valmera.app.ui.antmedia.ui.session.activities

/**
 * Dismisses the error dialog and leaves the session.
 */
fun ErrorDialogDismissCoroutine(activity: LiveSessionActivity) {
    // The dialog is dismissed before the error state is reset and the session is left with no
    // delay.
    activity.baseDialog?.dismiss()

    resetErrorState(activity)

    exitSession(activity, 0L)
}

/**
 * Clears the failed-join flag an error left.
 */
fun resetErrorState(activity: LiveSessionActivity) {
    activity.mLiveSessionViewModel.setJoinFailed(false)
}
