/*
 * Releases the HLS player, then schedules HideLiveViewsAction with zero delay.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

class HlsViewDisposer(private val activity: HMSLiveClassActivity) {
    suspend fun run() {
        activity.releaseHlsPlayer()
        activity.runAfterDelay(HideLiveViewsAction(activity), 0L)
    }
}
