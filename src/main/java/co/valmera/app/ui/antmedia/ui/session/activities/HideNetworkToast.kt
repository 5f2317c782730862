/*
 * Hides the network toast and, when go-live is enabled, restores the go-live tag to full opacity;
 * each view is reached through null-safe calls on the binding.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import extensions.gone
import kotlinx.coroutines.CoroutineScope

internal class HideNetworkToast(
    private val activity: LiveSessionActivity
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        activity.layoutBinding?.layoutNetworkToast?.root?.gone()

        if (activity.mLiveSessionViewModel.isGoLiveEnabled()) {
            activity.layoutBinding?.layoutControlBar?.tvGoLiveTag?.alpha = 1.0f
        }
    }
}
