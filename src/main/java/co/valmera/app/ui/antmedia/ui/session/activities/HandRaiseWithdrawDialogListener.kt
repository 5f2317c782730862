/*
 * Handles the two buttons of the hand-raise withdraw confirmation dialog. Confirming sets a
 * withdraw state in the view model, reapplies CI when it is enabled, shows the hand-raise icon
 * again and posts a toast. If the request had been accepted and the live player is ready, it also
 * swaps the local camera surface back to the player on the main thread. It then notifies the view
 * model and the activity. Cancelling only closes the dialog.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import dialogs.ConfirmDialogFragment
import extensions.hide
import extensions.show
import handraise.HandRaiseState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import dialoglisteners.ConfirmDialogListener

internal class HandRaiseWithdrawDialogListener(
    private val dialog: ConfirmDialogFragment,
    private val activity: LiveSessionActivity
) : ConfirmDialogListener {

    override fun onRightOptionClicked() {
        // Accepted requests get HR_REQ_ACC_WITHDRAW and pending ones get HR_REQ_WITHDRAW. The
        // notification below repeats the same choice.
        this.activity.mLiveSessionViewModel.updateHandRaiseState(
            if (this.activity.mLiveSessionViewModel.isAccepted) {
                HandRaiseState.HR_REQ_ACC_WITHDRAW
            } else {
                HandRaiseState.HR_REQ_WITHDRAW
            }
        )
        if (this.activity.mLiveSessionViewModel.isCiEnabled) {
            this.activity.applyCi(true)
        }
        this.activity.getLayoutBinding()?.handRaiseImage?.run { show(this@run) }
        val string = this.activity.getString(R.string.hand_raise_request_has_been_withdrawn)
        this.activity.showIconToast(string, R.drawable.ic_new_hand_raise_message)
        dialog.dismiss()
        this.activity.mLiveSessionViewModel.handRaiseActive = false
        // The player swap runs only if liveExoPlayer is ready, because the launched block calls it
        // directly.
        if (this.activity.mLiveSessionViewModel.isAccepted && this.activity.isLiveExoPlayerInitialized()) {
            this.activity.lifecycleScope.launch(Dispatchers.Main) {
                val activity = this@HandRaiseWithdrawDialogListener.activity

                with(activity) {
                    getLayoutBinding()?.exoPlayerAm?.run { show(this@run) }
                    getLayoutBinding()?.localGLSurfaceView?.run { hide(this@run) }
                    liveExoPlayer.setEnabled(true)
                }
            }
        }
        this.activity.mLiveSessionViewModel.notifyHandRaiseWithdrawn(
            this.activity.mLiveSessionViewModel.isAcceptedMode,
            if (this.activity.mLiveSessionViewModel.isAccepted) HandRaiseState.HR_REQ_ACC_WITHDRAW else HandRaiseState.HR_REQ_WITHDRAW
        )
        this.activity.onHandRaiseWithdrawn()
        dialog.dismiss()
    }


    override fun onWithdrawCancelled() {
        dialog.dismiss()
    }
}
