package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

// Shows the tutor end error on the activity
class ShowTutorEndErrorCoroutine(private val activity: HMSLiveClassActivity) {
    operator fun invoke() {
        // Resolves the localized tutor-end message here so the activity receives ready text.
        val errorMessage = activity.getString(R.string.network_issue_tutor_end_error)
        activity.showSessionEndError(errorMessage)
    }
}
