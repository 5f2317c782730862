/*
 * Releases the HLS player, then passes ClearViewsAction to runDelayed with no delay.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

internal class HlsViewDisposer(private val activity: LiveSessionActivity) {

    fun run() {
        activity.releaseHlsPlayer()
        activity.runDelayed(ClearViewsAction(activity), 0L)
    }
}
