/*
 * Result callback for sending a student's audio status: failure only logs, while success mutes or
 * unmutes the local track and updates the view model and mic UI.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.models.HMSMessage
import mj.Logger
import services.AppServices

internal class StudentAudioStatusListener(private val muted: Boolean, private val activity: HMSLiveClassActivity) :
    HMSMessageResultListener {
    override fun onError(error: HMSException) {
        Logger.e("HMSLiveClassActivity", "postStudentAudioStatus: Error: " + error.message)
    }

    override fun onSuccess(hmsMessage: HMSMessage) {
        // SDK, local peer and audio track may each be null; a missing one skips the track mute,
        // but the view model and UI still update.
        val sdk = AppServices.getInstance().getSdk()
        if (sdk != null) {
            val localPeer = sdk.getLocalPeer()
            if (localPeer != null) {
                val audioTrack = localPeer.audioTrack
                if (audioTrack != null) {
                    audioTrack.setMute(muted)
                }
            }
        }
        activity.mLiveSessionViewModel.setStudentMuted(muted)
        activity.updateMicStatus(muted)
        Logger.d("HMSLiveClassActivity", hmsMessage.message)
    }
}
