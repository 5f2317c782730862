/*
 * Puts the control bar into its live state. With go-live enabled, it hides the go-live button, the
 * go-live tag and the duration, and shows the live tag. It then always shows the mic icon with the
 * ic_new_mic drawable and makes it clickable.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import androidx.core.content.res.ResourcesCompat
import co.valmera.app.R
import extensions.gone
import extensions.visible
import kotlinx.coroutines.CoroutineScope

internal class MicStatusUpdater(
    private val activity: LiveSessionActivity
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (activity.mLiveSessionViewModel.isGoLiveEnabled()) {
            activity.setGoLiveVisible(false)
            activity.layoutBinding?.layoutControlBar?.apply {
                tvLiveTag.visible()
                tvGoLiveTag.gone()
                tvDuration.gone()
            }
        }
        activity.layoutBinding?.layoutControlBar?.ivMuteStatus?.visible()
        activity.layoutBinding?.layoutControlBar?.ivMuteStatus?.setImageDrawable(
            ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_new_mic, activity.theme)
        )
        activity.layoutBinding?.layoutControlBar?.ivMuteStatus?.isClickable = true
    }
}
