/*
 * Waits 800 ms, shows the connected toast with the given message, then hides it 3000 ms later; a
 * null binding or view skips that step.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import extensions.gone
import extensions.visible
import kotlinx.coroutines.delay

internal class ConnectedToastCoroutine(
    private val activity: HMSLiveClassActivity,
    private val message: String
) {


    suspend fun run() {
        delay(800)
        activity.binding?.connectedToast?.root?.visible()
        activity.binding?.connectedToast?.messageText?.text = message
        delay(3000)
        activity.binding?.connectedToast?.root?.gone()
    }
}
