/*
 * Reacts to each start-session response string observed by ObserveStartSessionAction. A response
 * containing "success" marks the session started, not starting and not paused, saves the live
 * session id and clears the pending start. The waiting views are hidden and the session views are
 * built only if the session was not already started. Recording, observers, services and controls
 * are then set up for every response, whether or not it succeeded.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import co.valmera.app.R
import mj.Logger

// Handles the start session response
class StartSessionResponseHandler(private val activity: HMSLiveClassActivity) {
    operator fun invoke(startSessionResponse: String) {
        Logger.d("HMSLiveClassActivity", "OnStartSession: startSessionResponse")
        // This is a substring match, so any response text containing "success" counts.
        if (startSessionResponse.contains("success")) {
            if (!activity.mLiveSessionViewModel.isSessionAlreadyStarted()) {
                activity.binding?.layoutWaiting?.visibility = View.GONE
                activity.binding?.viewWaiting?.visibility = View.GONE
                activity.initialiseSessionViews()
                activity.updateToolbarState()
                val streamId = activity.getString(R.string.connected)
                activity.showStatusMessage(streamId)
                activity.updateToolbarState()
            }
            activity.onSessionStarted()
            activity.mLiveSessionViewModel.setSessionStarted(true)
            activity.mLiveSessionViewModel.setSessionStarting(false)
            activity.getDataManager().setLiveSessionId(activity.getLiveSessionId().toString())
            activity.setStartPending(false)
            activity.mLiveSessionViewModel.setSessionPaused(false)
        }
        Logger.d("session recording ", activity.mLiveSessionViewModel.getSessionRecording())
        if (!activity.isRecordingStarted()) activity.mLiveSessionViewModel.startRecording()
        activity.setupSessionObservers()
        activity.startSessionServices()
        activity.initialiseSessionControls()
    }
}
