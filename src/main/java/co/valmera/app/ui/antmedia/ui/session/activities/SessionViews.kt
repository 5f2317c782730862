/*
 * Holds small wrappers that each forward to one or two LiveSessionActivity methods in a fixed
 * order.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

/*
 * Steps of the room's start-session handling that touch the activity's views, called from the
 * start-session response handler.
 */

fun onSessionConnected(activity: LiveSessionActivity) {
    // Sets isHmsConnected before the loader is hidden.
    activity.isHmsConnected = true
    activity.hideLiveClassStudentLoader()
}

fun updateSessionViews(activity: LiveSessionActivity) {
    activity.showVideoViews()
    activity.updateBottomBar()
}

fun showStatusMessage(activity: LiveSessionActivity, message: String) {
    activity.showStatusMessage(message)
}

fun refreshControls(activity: LiveSessionActivity) {
    activity.showCamControls()
    activity.updateEndButtonText()
}

fun refreshParticipantViews(activity: LiveSessionActivity) {
    activity.setDefaultParticipantCount()
}

fun refreshActionButtons(activity: LiveSessionActivity) {
    activity.updateHandRaiseView()
    // Passes 1 when the activity is in speaker mode and 0 otherwise.
    activity.updateSpeakerIcon(if (activity.isSpeakerMode()) 1 else 0)
}
