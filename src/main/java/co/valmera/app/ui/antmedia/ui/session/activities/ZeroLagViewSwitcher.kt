/*
 * Releases the HLS player, then shows the aspect-ratio icon, hides its text label and shows the
 * live notifications view.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import extensions.gone
import extensions.visible

class ZeroLagViewSwitcher(private val activity: HMSLiveClassActivity) {
    suspend fun run() {
        activity.releaseHlsPlayer()

        activity.binding?.controlBar?.ivAspectRatio?.visible()
        activity.binding?.controlBar?.tvAspectRatio?.gone()
        activity.binding?.tvLiveNotifications?.visible()
    }
}
