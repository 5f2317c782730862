/*
 * Asks the view model to reload the session; the activity's views are not touched here.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

/**
 * Reloads the session from the server, for a zero-lag room whose state is out of step.
 */
internal suspend fun LiveSessionActivity.RefreshSessionCoroutine() {
    mLiveSessionViewModel.reloadSession()
}
