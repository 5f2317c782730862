/*
 * Refreshes the start button and warning state, shows the tutor-ended message as a toast, and
 * flags the resolution dialog to be shown.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

class TutorEndedCoroutine(private val activity: LiveSessionActivity) {

    fun invoke() {
        activity.applyStartBtnState()
        activity.applyUiStateWarning()
        val messageText = activity.getString(R.string.tutor_ended_session)
        activity.showToastMessage(messageText, 1)
        activity.setShowResolutionDialog(true)
    }
}
