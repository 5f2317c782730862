/*
 * Closes any open base dialog, leaves the session and resets the controls timer to zero.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

internal suspend fun LiveSessionActivity.HmsEndErrorDialogDismissJob() {
    val activity = this
    with(activity) {
        baseDialog?.dismiss()
        leaveSession()
        resetControlsTimer(0L)
    }
}
