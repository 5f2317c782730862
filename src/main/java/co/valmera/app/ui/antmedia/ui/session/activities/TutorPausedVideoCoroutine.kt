package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import co.valmera.app.R

/**
 * Shows the paused-video notice with its text set from resources.
 */
internal fun tutorPausedVideoCoroutine(activity: LiveSessionActivity) {
    activity.getLayoutBinding()?.tvPausedVideo?.text = activity.resources.getText(R.string.you_paused_video)
    activity.getLayoutBinding()?.tvPausedVideo?.visibility = View.VISIBLE
}
