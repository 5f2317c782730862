package co.valmera.app.ui.antmedia.ui.session.activities

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun LiveSessionActivity.StartSessionResponseJob() {
    val activity = this
    // Runs to completion even if the launching scope gets cancelled
    withContext(NonCancellable) {
        activity.mLiveSessionViewModel.fetchRoomId()
        // The five-second wait keeps this job occupied after the fetch, and NonCancellable means
        // cancelling the scope won't cut it short.
        delay(5_000)
    }
}
