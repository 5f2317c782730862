/*
 * Releases the HLS player, then shows the aspect-ratio icon, hides its text label and shows live
 * notifications.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import jc.ViewUtils

internal class ZeroLagViewSwitch(private val activity: LiveSessionActivity) {

    fun run() {
        activity.releaseHlsPlayer()
        // Each view changes only when the binding, its controls and that view are all non-null.
        activity.layoutBinding?.layoutControls?.ivAspectRatio?.let { imageView ->
            ViewUtils.show(imageView)
        }
        activity.layoutBinding?.layoutControls?.tvAspectRatio?.let { textView ->
            ViewUtils.hide(textView)
        }
        activity.layoutBinding?.tvLiveNotifications?.let { textView ->
            ViewUtils.show(textView)
        }
    }
}
