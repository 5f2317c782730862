/*
 * Hides the student loader first, then calls onStartSessionResponse on the same activity.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

/**
 * Runs when the view model reports that the session started: the student loader goes away and
 * the start response is applied.
 */
internal suspend fun LiveSessionActivity.SessionStartCoroutine() {
    hideLiveClassStudentLoader()
    onStartSessionResponse()
}
