/*
 * Gives the top and bottom control bars the same visibility. Nothing changes if the layout binding
 * is null.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import jc.toVisibility

internal suspend fun LiveSessionActivity.SeekUiVisibilityJob(visible: Boolean) {
    val activity = this
    with(activity) {
        getLayoutBinding()?.layoutControls?.apply {
            topBar.visibility = visible.toVisibility()
            bottomBar.visibility = visible.toVisibility()
        }
    }
}
