/*
 * Marks the session as started in the view model, then suspends for five seconds.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import kotlinx.coroutines.delay

internal suspend fun HMSLiveClassActivity.startSessionDelayCoroutine() {

    mLiveSessionViewModel.setSessionStarted(true)
    delay(5000)
}
