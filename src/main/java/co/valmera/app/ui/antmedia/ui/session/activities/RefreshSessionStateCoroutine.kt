/*
 * Runs two activity updates in a fixed order: the session state sync, then the hand-raise view.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

/**
 * Brings the activity's session views in line with the view model's session state.
 */
internal suspend fun RefreshSessionStateCoroutine(activity: LiveSessionActivity) {
    activity.syncSessionState()
    activity.updateHandRaiseView()
}
