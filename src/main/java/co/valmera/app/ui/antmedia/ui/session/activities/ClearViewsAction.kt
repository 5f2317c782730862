package co.valmera.app.ui.antmedia.ui.session.activities

import extensions.invisible
import jc.ViewUtils

/**
 *  Updates the visibility of the player and control bar views, then refreshes the layout.
 */


class ClearViewsAction(private val activity: LiveSessionActivity) : () -> Unit {
    override fun invoke() {
        // Each view is looked up separately, so a missing binding skips that change without
        // stopping the others.
        activity.getLayoutBinding()?.playerView?.let { ViewUtils.hide(it) }
        activity.getLayoutBinding()?.controlBar?.ivIcon?.let { ViewUtils.show(it) }
        activity.getLayoutBinding()?.controlBar?.tvStatus?.let { it.invisible() }

        // Runs after the visibility changes, even when the binding is null.
        activity.refreshLayout()
    }
}
