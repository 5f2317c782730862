/*
 * Hides the player view, shows the aspect-ratio icon in place of its text label, then refreshes
 * the layout; it can be passed anywhere a () -> Unit is expected.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import extensions.gone
import extensions.invisible
import extensions.visible

class HideLiveViewsAction(private val activity: HMSLiveClassActivity) : () -> Unit {
    override fun invoke() {
        activity.binding?.playerView?.invisible()
        activity.binding?.controlBar?.ivAspectRatio?.visible()
        activity.binding?.controlBar?.tvAspectRatio?.gone()
        activity.refreshLayout()
    }
}
