package co.valmera.app.ui.antmedia.ui.session.activities

internal fun HMSLiveClassActivity.dismissEndErrorDialogAction() {
    getSnackbarDialog()?.dismiss()
    leaveSession()
    // Leaves the session first, then finishes it with 0L.
    finishSession(0L)
}
