/*
 * Responds to the end-error action by starting the session again.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

internal fun HMSLiveClassActivity.hmsEndErrorAction() {
    initiateSession()
}
