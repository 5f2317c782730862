package co.valmera.app.ui.antmedia.ui.session.activities

import jc.ViewUtils

/**
 *  Updates the visibility of the player and control bar views, then refreshes the layout.
 */


class ClearViewsAction(private val activity: LiveSessionActivity) : () -> Unit {
    override fun invoke() {
        // Each view is looked up separately, so a missing binding skips that change without
        // stopping the others.
        activity.getLayoutBinding()?.playerView?.let { ViewUtils.gone(it) }
        activity.getLayoutBinding()?.controlBar?.ivIcon?.let { ViewUtils.visible(it) }
        activity.getLayoutBinding()?.controlBar?.tvStatus?.let { ViewUtils.invisible(it) }

        // Runs after the visibility changes, even when the binding is null.
        onViewsCleared(activity)
    }
}
