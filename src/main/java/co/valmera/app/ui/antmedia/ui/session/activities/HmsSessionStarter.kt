/*
 * Gets the localized starting-soon text and passes it to the activity's showHmsStatus.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import kotlinx.coroutines.CoroutineScope

internal class HmsSessionStarter(
    private val activity: LiveSessionActivity
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val message = activity.getString(R.string.your_live_session_is_starting_soon)
        activity.showHmsStatus(message)
    }
}
