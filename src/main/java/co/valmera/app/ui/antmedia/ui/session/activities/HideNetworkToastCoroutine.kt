/*
 * Hides the network toast and, once the live session has started, restores the go-live tag to full
 * opacity.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import extensions.gone

internal class HideNetworkToastCoroutine(
    private val activity: HMSLiveClassActivity
) {


    fun run() {
        activity.binding?.layoutNetworkToast?.root?.gone()
        if (activity.mLiveSessionViewModel.isLiveStarted()) {
            activity.binding?.layoutControls?.tvGoLiveTag?.alpha = 1.0f
        }
    }

}
