/*
 * Logs an RTC error and maps its code to dialog, reconnect, message and rejoin calls on the view
 * model. Code 400, non-retryable listed codes and terminal unlisted codes all hide the hand-raise
 * dialog, clear reconnecting, set a message and rejoin.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import mj.Logger
import hms.HmsErrorModel

internal fun LiveSessionActivity.handleRtcError(rtcErrorModel: HmsErrorModel) {
    Logger.log("LiveSessionActivity", "HMS Session Error ${rtcErrorModel.errorCode}, ${rtcErrorModel.errorDescription}")
    // The numeric code is passed as the format argument of the connectivity string.
    val errorMessage =
        getString(
            R.string.label_live_session_connectivity_error,
            rtcErrorModel.errorCode.toString()
        )
    when (rtcErrorModel.errorCode) {
        400 -> {
            mLiveSessionViewModel.showCancelHandRaiseDialog(false)
            mLiveSessionViewModel.setReconnecting(false)
            mLiveSessionViewModel.setErrorMessage(errorMessage)
            mLiveSessionViewModel.rejoinSession()
        }
        // 1003 never rejoins; only zero-lag lives show the hand-raise dialog and a toast.
        1003 -> {
            mLiveSessionViewModel.setReconnecting(false)
            if (isZeroLagLive()) {
                mLiveSessionViewModel.showCancelHandRaiseDialog(true)
                showToast(errorMessage)
            } else {
                mLiveSessionViewModel.showCancelHandRaiseDialog(false)
            }
        }
        6000,
        6002,
        6004,
        6008,
        4001,
        4002,
        4003,
        4004,
        4005 -> {
            // Retryable errors show the dialog without rejoining; the others rejoin with the
            // rejoin_session text instead of the code message.
            if (isRetryable(rtcErrorModel)) {
                mLiveSessionViewModel.showCancelHandRaiseDialog(true)
                mLiveSessionViewModel.setReconnecting(false)
            } else {
                val rejoinSessionMessage = getString(
                    R.string.rejoin_session
                )
                mLiveSessionViewModel.showCancelHandRaiseDialog(false)
                mLiveSessionViewModel.setReconnecting(false)
                mLiveSessionViewModel.setErrorMessage(rejoinSessionMessage)
                mLiveSessionViewModel.rejoinSession()
            }
        }
        else -> {
            // Non-terminal unlisted codes are only logged.
            if (rtcErrorModel.isTerminal) {
                mLiveSessionViewModel.showCancelHandRaiseDialog(false)
                mLiveSessionViewModel.setReconnecting(false)
                mLiveSessionViewModel.setErrorMessage(errorMessage)
                mLiveSessionViewModel.rejoinSession()
            }
        }
    }
}
