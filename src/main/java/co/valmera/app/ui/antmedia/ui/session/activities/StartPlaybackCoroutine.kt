package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import services.AppServices
import livesession.PlaybackStartedEvent

/**
 * Views are set up before the started callbacks and the bus event, so listeners see a ready
 * player.
 */
internal fun startPlaybackCoroutine(activity: LiveSessionActivity, userName: String) {
    activity.setUserName(userName)
    activity.mLiveSessionViewModel.setPlaybackStarted(true)
    activity.setupPlayerControls()
    activity.setupPlayerListeners()
    activity.getLayoutBinding()?.viewLoader?.visibility = View.GONE
    activity.getLayoutBinding()?.llWaiting?.visibility = View.GONE
    activity.updatePlaybackViews()
    activity.onPlaybackStarted()
    AppServices.getInstance().getEventBus().post(PlaybackStartedEvent())
}
