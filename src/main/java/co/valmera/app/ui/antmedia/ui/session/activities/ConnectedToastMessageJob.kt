/*
 * Waits 800 ms, shows the connected toast with the given message, then hides it after 3 seconds.
 * Each step is skipped if the layout binding is null.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import extensions.hide
import extensions.show

internal suspend fun LiveSessionActivity.ConnectedToastMessageJob(message: String) {
    val activity = this
    with(activity) {
        kotlinx.coroutines.delay(800)
        getLayoutBinding()?.connectedToast?.root?.run { show(this@run) }
        getLayoutBinding()?.connectedToast?.messageText?.text = message
        kotlinx.coroutines.delay(3_000)
        getLayoutBinding()?.connectedToast?.root?.run { hide(this@run) }
    }
}
