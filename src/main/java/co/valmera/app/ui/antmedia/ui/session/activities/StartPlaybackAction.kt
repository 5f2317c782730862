/*
 * Moves the activity into playback: stores the peer name and sets the started flag, builds the
 * player view and controls, hides the info and placeholder views, then refreshes and announces
 * playback, including an event on the app bus.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import livesession.PlaybackStartedEvent
import services.AppServices

internal fun HMSLiveClassActivity.startPlaybackAction(peerName: String) {
    setUserName(peerName)
    val liveSessionViewModel = mLiveSessionViewModel
    liveSessionViewModel.setPlaybackStarted(true)
    setupPlayerView()
    showVideoControls()
    binding?.tvSessionInfo?.visibility = View.GONE
    binding?.placeholderView?.visibility = View.GONE
    refreshPlayerState()
    notifyPlaybackStarted()
    AppServices.getInstance().getEventBus().post(PlaybackStartedEvent())
}
