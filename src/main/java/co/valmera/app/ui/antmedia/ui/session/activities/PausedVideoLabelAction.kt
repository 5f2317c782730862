/*
 * Shows the paused-video label with the "you paused video" text; when binding is null, nothing
 * changes.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import co.valmera.app.R

internal fun HMSLiveClassActivity.pausedVideoLabelAction() {
    binding?.tvPausedVideo?.text = resources.getText(R.string.you_paused_video)
    binding?.tvPausedVideo?.visibility = View.VISIBLE
}
