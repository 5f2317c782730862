/*
 * Confirm-dialog listener for withdrawing a raised hand. Confirming sets the withdraw state,
 * re-applies Ci when it is enabled, shows the hand-raise icon and a toast, and clears the raised
 * flag. It then restores the player in streaming mode, pushes the current hand-raise state and
 * refreshes the view. Cancelling only dismisses the dialog.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import dialoglisteners.ConfirmDialogListener
import dialogs.ConfirmDialogFragment
import extensions.gone
import extensions.visible
import handraise.HandRaiseState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HandRaiseDialogListener(private val dialog: ConfirmDialogFragment, private val activity: HMSLiveClassActivity) : ConfirmDialogListener {
    override fun onRightOptionClicked() {
        activity.mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_REQ_WITHDRAW)
        if (activity.mLiveSessionViewModel.isCiEnabled) activity.applyCi(true)
        activity.binding?.ivHandRaise?.visible()
        activity.showIconToast(
            activity.getString(R.string.hand_raise_request_has_been_withdrawn),
            R.drawable.ic_new_hand_raise_message
        )
        dialog.dismiss()
        activity.mLiveSessionViewModel.setHandRaised(false)
        // In streaming mode the player swap and the playback resume are launched on the main
        // dispatcher, so they may run after the lines below.
        if (activity.mLiveSessionViewModel.isStreamingMode()) {
            activity.lifecycleScope.launch(Dispatchers.Main) {
                activity.binding?.exoPlayerAm?.visible()
                activity.binding?.localGLSurfaceView?.gone()
                activity.liveExoPlayer.setPlayWhenReady(true)
            }
        }
        activity.mLiveSessionViewModel.updateHandRaiseState(activity.mLiveSessionViewModel.handRaiseState)
        activity.updateHandRaiseView()
        dialog.dismiss()
    }

    override fun onWithdrawCancelled() {
        dialog.dismiss()
    }
}
