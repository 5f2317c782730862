/*
 * Finishes a live session once the end-session response arrives. It closes any running tracker
 * session, marks the session ended for tutors, dismisses the confirm dialog, posts events on the
 * application event bus and finishes the activity after 500 ms. The class is itself a function of
 * the response, so an instance can be passed directly as the callback; invoke just forwards to
 * handleEndSessionResponse.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import dialogs.ConfirmDialogFragment
import events.SessionEndedEvent
import mj.Logger
import tracking.LiveSessionTracker

class EndSessionResponseHandler(
    private val activity: HMSLiveClassActivity,
    private val dialog: ConfirmDialogFragment
) : (EndLiveClassResponseModel?) -> Unit {

    override fun invoke(input: EndLiveClassResponseModel?) {
        handleEndSessionResponse(input)
    }

    fun handleEndSessionResponse(response: EndLiveClassResponseModel?) {
        // Tracking is closed only when it is not skipped, the tracker is running and the session
        // was tracked. A layoutMode of 0 picks the default-layout end; any other value picks the
        // alternate one.
        if (activity.mLiveSessionViewModel.isTrackingSkipped().not()) {
            if (LiveSessionTracker.getInstance().isRunning() && activity.mLiveSessionViewModel.isSessionTracked()) {
                if (activity.layoutMode == 0) {
                    LiveSessionTracker.getInstance().endInDefaultLayout()
                } else {
                    LiveSessionTracker.getInstance().endInAlternateLayout()
                }
            }
        }
        if (activity.mLiveSessionViewModel.shouldMarkSessionEnded() && activity.isTutor) {
            LiveSessionTracker.getInstance().setSessionEnded(true)
        }
        dialog.dismiss()
        Logger.d("HMSLiveClassActivity", "insides endSessionResponse.observe tutor end: ")
        (activity.application as ValmeraApplication).getEventBus().send(SessionEndedEvent(activity.pollEnabled))
        // SessionEndedEvent is always sent; a null response or a missing shareability dialog just
        // skips this second event.
        response?.data?.shareabilityDialog?.let {
            (activity.application as ValmeraApplication).getEventBus().send(it)
        }
        activity.finishWithDelay(500L)
    }
}
