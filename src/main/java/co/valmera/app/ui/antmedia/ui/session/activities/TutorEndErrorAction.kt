/*
 * Shows the tutor-end network error, then releases the live player.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

class TutorEndErrorAction(private val activity: HMSLiveClassActivity) {

    /**
     * Unlike ShowTutorEndErrorCoroutine, this also releases liveExoPlayer.
     */
    val tutorEndError: () -> Unit = {
        val errorMessage = activity.getString(R.string.network_issue_tutor_end_error)
        activity.showSessionEndError(errorMessage)
        activity.liveExoPlayer.release()
    }
}
