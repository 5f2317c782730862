/*
 * Finishes a session when the end-session response arrives. It exits the room if still in it and
 * marks recording as stopped. It then closes the confirm dialog, posts analytics and any
 * shareability data on the application's event bus, and calls dismissLoader(500).
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import services.AppServices
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import dialogs.ConfirmDialogFragment
import mj.Logger
import events.AnalyticsEvent

/**
 * Handles the end-session response observed after the tutor ends the session.
 */
class EndSessionResponseHandler(
    private val activity: LiveSessionActivity,
    private val dialog: ConfirmDialogFragment,
) {
    fun onEndSessionResponse(model: EndLiveClassResponseModel?) {
        // Room exit runs only for an HMS session that both the view model and AppServices still
        // count as joined; role 0 calls endRoom, any other role calls leaveRoom.
        if (!activity.mLiveSessionViewModel.hasLeftRoom() && AppServices.getInstance().isInRoom() &&
            activity.mLiveSessionViewModel.isHmsSession()
        ) {
            if (activity.participantRole == 0) {
                AppServices.getInstance().endRoom()
            } else {
                AppServices.getInstance().leaveRoom()
            }
        }

        if (activity.mLiveSessionViewModel.isRecordingEnabled() && activity.isRecordingStarted) {
            AppServices.getInstance().setRecordingStopped(true)
        }

        dialog.dismiss()
        Logger.d("LiveSessionActivity", "insides endSessionResponse.observe tutor end: ")
        (activity.application as ValmeraApplication).getEventBus().post(
            AnalyticsEvent(activity.isHostFlag)
        )

        // A null model or missing data skips only this post; the dialog and loader are still
        // dismissed.
        model?.data?.shareabilityDialog?.let { appSharingData ->
            (activity.application as ValmeraApplication).getEventBus().post(appSharingData)
        }
        activity.dismissLoader(500)
    }
}
