package co.valmera.app.ui.antmedia.ui.session.activities

/**
 *  Updates the connection state and observes the start-session response.
 */

class ObserveSessionStateAction(private val activity: LiveSessionActivity) : () -> Unit {
    override fun invoke() {
        // The connection state is set before observing, so it is in place before the first
        // response is handled.
        activity.updateConnectionState(0)

        val mBottomSheetDialogBinding = activity.mLiveSessionViewModel

        // Observation is tied to the activity's lifecycle, so the handler stops when the activity
        // is destroyed.
        mBottomSheetDialogBinding.getStartSessionResponse().observe(activity, StartSessionResponseHandler(activity))
    }
}
