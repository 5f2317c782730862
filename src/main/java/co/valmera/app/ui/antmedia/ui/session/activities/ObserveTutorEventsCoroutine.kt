package co.valmera.app.ui.antmedia.ui.session.activities

import services.AppServices
import events.OnTutorVideoDisabled
import kotlinx.coroutines.channels.consumeEach
import mj.Logger

// Consumes the events from the app session manager's event bus and logs tutor events
class ObserveTutorEventsCoroutine {
    suspend operator fun invoke() {
        // consumeEach suspends until the subscription channel closes and cancels it when the loop
        // exits, so callers should launch this in a cancellable scope.
        AppServices.getInstance().getEventBus().subscribe().consumeEach { event ->
            when (event) {
                is OnTutorVideoDisabled -> {
                    // Only TutorVideoDisabledEvent is acted on; every other event is consumed and
                    // dropped.
                    Logger.d("HMSLiveClassActivity", "OnTutorVideoDisabled")
                }
            }
        }
    }
}
