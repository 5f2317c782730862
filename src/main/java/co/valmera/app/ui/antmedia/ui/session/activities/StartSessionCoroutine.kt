/*
 * Runs the session-start step under NonCancellable, so cancelling the caller cannot interrupt it.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun HMSLiveClassActivity.startSessionCoroutine() = withContext(NonCancellable) {
    startSessionDelayCoroutine()
}
