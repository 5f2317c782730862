/*
 * Function object that logs errors raised while observing live events, at debug level.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import mj.Logger

object ObserveErrorLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Logger.d("HMSLiveClassActivity", "observeLiveEvents: error: $it")
    }
}
