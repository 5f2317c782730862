/*
 * Marks playback as started, builds the player view and time bar, hides the loader and waiting
 * views, and refreshes the player. It posts PlaybackStartedEvent on the event bus last, after the
 * screen is already set up.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import services.AppServices
import livesession.PlaybackStartedEvent

internal fun startPlaybackCoroutine(activity: LiveSessionActivity, userName: String) {
    activity.setUserName(userName)
    activity.mLiveSessionViewModel.setPlaybackStarted(true)
    activity.setupPlayerView()
    activity.setupTimeBar()
    activity.getLayoutBinding()?.viewLoader?.visibility = View.GONE
    activity.getLayoutBinding()?.llWaiting?.visibility = View.GONE
    activity.refreshPlayerState()
    activity.onRenderedFirstFrame()
    AppServices.getInstance().getEventBus().post(PlaybackStartedEvent())
}
