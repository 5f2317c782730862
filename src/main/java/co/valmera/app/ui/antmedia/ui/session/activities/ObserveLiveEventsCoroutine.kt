package co.valmera.app.ui.antmedia.ui.session.activities

import events.OnTutorVideoDisabled
import kotlinx.coroutines.channels.consumeEach
import services.AppServices
import mj.Logger

/**
 * Suspending function to observe live events; logs when the tutor video is disabled.
 */


suspend fun ObserveLiveEventsCoroutine() {
    // consumeEach suspends until the subscription channel closes; events other than
    // OnTutorVideoDisabled are ignored.
    AppServices.getInstance().getEventBus().subscribe().consumeEach { event ->
        when (event) {
            is OnTutorVideoDisabled -> {
                Logger.d("LiveSessionActivity", "OnTutorVideoDisabled")
            }

            else -> {}
        }
    }
}
