/*
 * Shows a connection error unless the call is already ending, stops loading and shows cancel.
 * After one second it closes the dialog and leaves the session.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

internal suspend fun LiveSessionActivity.HmsErrorAlertDialogJob() {
    val activity = this
    with(activity) {
        if (!isEndingCall) {
            showToastRes(R.string.connection_error)
        }
        mLiveSessionViewModel.apply {
            setLoading(false)
            setShowCancel(true)
        }
        kotlinx.coroutines.delay(1_000)
        baseDialog?.dismiss()
        leaveSession()
    }
}
