package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import co.valmera.app.R

/**
 * Sets the text before showing the label, so it never appears with stale text.
 */
internal fun HMSLiveClassActivity.pausedVideoLabelAction() {
    getBinding()?.tvVideoPaused?.text = resources.getText(R.string.you_paused_video)
    getBinding()?.tvVideoPaused?.visibility = View.VISIBLE
}
