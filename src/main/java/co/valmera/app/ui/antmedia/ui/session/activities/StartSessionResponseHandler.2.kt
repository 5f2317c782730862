/*
 * Reacts to the start-session response: a response containing "success" marks the session live and
 * turns off connecting, the poll and screen sharing, while every response checks recording unless
 * a poll is shown and refreshes participant views and action buttons.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import co.valmera.app.R
import mj.Logger

/**
 * Handles the start-session response from the view model.
 */

class StartSessionResponseHandler(private val activity: LiveSessionActivity) : (String) -> Unit {
    override fun invoke(startSessionResponse: String) {
        Logger.d("LiveSessionActivity", "OnStartSession: startSessionResponse")
        val bottomSheetBinding = activity.mLiveSessionViewModel
        // This is a substring match, so any text that contains "success" counts as a success.
        if (startSessionResponse.contains("success")) {
            // Hiding the loading views, connecting and showing the connected message run only when
            // the session was not already started; a repeated success still refreshes controls and
            // re-sends the index below.
            if (!bottomSheetBinding.isSessionAlreadyStarted()) {
                activity.getLayoutBinding()?.loadingView?.visibility = View.GONE
                activity.getLayoutBinding()?.waitingView?.visibility = View.GONE
                onSessionConnected(activity)
                updateSessionViews(activity)
                val connectedText = activity.getString(R.string.connected)
                showStatusMessage(activity, connectedText)
                updateSessionViews(activity)
            }
            refreshControls(activity)
            bottomSheetBinding.setSessionLive(true)
            bottomSheetBinding.setConnecting(false)
            val indexStr = activity.getLastSelectedIndex().toString()
            activity.getSessionManager().onIndexSelected(indexStr)
            activity.setPollVisible(false)
            bottomSheetBinding.setScreenSharing(false)
        }

        Logger.d("session recording ", bottomSheetBinding.getRecordingStatus())
        if (!activity.isPollVisible()) {
            bottomSheetBinding.checkRecording()
        }

        refreshParticipantViews(activity)
        refreshActionButtons(activity)
    }
}
