package co.valmera.app.ui.antmedia.ui.session.activities

import mj.Logger

/**
 * Error handler that logs the throwable at debug level under the activity tag.
 */
val LogObserveErrorAction: (Throwable) -> Unit = { error ->
    Logger.d("LiveSessionActivity", "observeLiveEvents: error: $error")
}
