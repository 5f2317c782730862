/*
 * Logs the resume under the LiveSessionActivity tag, then calls initiateSession on the activity to
 * join again.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import mj.Logger

/**
 * Starts the session again after the activity comes back while not joined.
 */
internal suspend fun ResumeSessionCoroutine(activity: LiveSessionActivity) {
    Logger.d("LiveSessionActivity", "resumeSession: ")
    activity.initiateSession()
}
