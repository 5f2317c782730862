/*
 * Shows the network toast with the given message and a Glide-loaded failure icon, and may swap the
 * live tags.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import com.bumptech.glide.Glide
import extensions.gone
import extensions.visible

internal fun LiveSessionActivity.showNetworkToastMessage(message: String) {
    // Each binding access is null-safe, so a missing binding just skips that step.
    getLayoutBinding()?.layoutNetworkToast?.root?.visible()
    getLayoutBinding()?.layoutNetworkToast?.tvNetworkMessage?.text = message
    getLayoutBinding()?.layoutNetworkToast?.ivNetworkStatus?.let {
        Glide.with(this@showNetworkToastMessage)
            .load(
                R.drawable.ic_network_failed_loading
            )
            .into(
                it
            )
    }
    // Only a started live outside zero-lag mode swaps to the half-transparent go-live tag.
    if (mLiveSessionViewModel.isLiveStarted() && !isZeroLagLive()) {
        getLayoutBinding()?.layoutLiveTags?.let {
            it.tvGoLiveTag.alpha = 0.5f
            it.tvGoLiveTag.visible()
            it.tvLiveTag.gone()
        }
    }
}
