/*
 * Handles the tutor ending the session: clears the session views, leaves, shows a toast and marks
 * the next load as first.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

internal fun HMSLiveClassActivity.tutorEndedSessionAction() {
    resetSessionViews()
    leaveSession()
    showToastMessage(getString(R.string.tutor_ended_session), 1)
    isFirstLoad = true
}
