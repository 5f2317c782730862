/*
 * Tells the view model that the room closed before the activity leaves through exitSession(false).
 */
package co.valmera.app.ui.antmedia.ui.session.activities

/**
 * Runs when the room is closed: the view model is told, then the user leaves the session.
 */
internal suspend fun LiveSessionActivity.CloseSessionCoroutine() {
    mLiveSessionViewModel.onSessionClosed()
    exitSession(false)
}
