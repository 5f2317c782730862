/*
 * Maps an HMS session error to a UI reaction. Every error is first logged and reported under the
 * standard error code. The error code then decides whether camera and speaker are turned off,
 * which message is shown, and whether the session is left.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import c8.HmsErrorCode
import co.valmera.app.R
import live.hms.video.error.HMSException
import mj.Logger

/**
 * Handles errors that occur during an HMS session and takes appropriate actions based on the error type.
 *
 * @param error The HMSException instance representing the error that occurred during the session.
 * @param activity The HMSLiveClassActivity instance where the session error is encountered.
 */
class SessionErrorCoroutine (private val error: HMSException, private val activity: HMSLiveClassActivity) {

    fun run() {
        Logger.d("HMSLiveClassActivity", "HMS Session Error "+ error.message)


        activity.handleHmsError(error, HmsErrorCode.HMS_STANDARD_ERR)

        // This default message embeds the numeric code. It is used for code 400, the tutor toast
        // and terminal errors.
        var errorMessage = activity.getString(R.string.label_live_session_connectivity_error, error.code.toString())


        when(error.code){
            400  -> {
                activity.isCamOn = false
                activity.isSpeakerOn = false
                activity.mLiveSessionViewModel.setErrorMessage(errorMessage)
                activity.onSessionLeft()
            }
            // These codes end the session with a generic rejoin message instead of the
            // code-specific one.
            4001, 4002, 4003, 4004, 4005, 6000, 6002, 6004, 6008 -> {
                errorMessage = activity.getString(R.string.rejoin_session)
                    activity.isCamOn = false
                    activity.isSpeakerOn = false
                    activity.mLiveSessionViewModel.setErrorMessage(errorMessage)
                    activity.onSessionLeft()
            }
            // Code 1003 never leaves the session. A tutor keeps the camera on and sees a toast. A
            // student loses the camera and gets the slow-network text with the code appended, e.g.
            // "(1003)".
            1003-> {
               activity.isSpeakerOn = false
                if(activity.isTutor){
                    activity.isCamOn = true
                    activity.showToast(errorMessage)
                }else{
                    activity.isCamOn = false
                    errorMessage =
                    activity.getString(R.string.network_slow_error_student) + "(${error.code})"
                    activity.mLiveSessionViewModel.setErrorMessage(errorMessage)
                }
            }
            else -> {
                // Non-terminal errors with other codes get only the logging and reporting above.
                if (error.isTerminal) {
                    activity.isCamOn = false
                    activity.isSpeakerOn = false
                    activity.mLiveSessionViewModel.setErrorMessage(errorMessage)
                    activity.onSessionLeft()
                }
            }
        }
    }

}
