/*
 * Closes any end-error dialog, leaves the session, then finishes with no delay.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

internal fun HMSLiveClassActivity.dismissEndErrorDialogAction() {
    baseDialog?.dismiss()
    leaveSession()
    delayedFinish(0L)
}
