/*
 * Handles the result of a role change to student: a failure only logs the error's description,
 * while success updates the activity's view model and logs.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.data.model.antmedia.RoomParticipants
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import mj.Logger

class ChangeRoleToStudentListener(
    private val participants: RoomParticipants?,
    private val activity: HMSLiveClassActivity,
) : HMSActionResultListener {

    override fun onError(error: HMSException) {
        Logger.e("HMSLiveClassActivity", "changeRole to student: onError: ${error.description}")
    }

    override fun onSuccess() {
        // When participants is null nothing is updated, but success is still logged.
        participants?.let { activity.mLiveSessionViewModel.updateParticipant(it) }
        Logger.d("HMSLiveClassActivity", "changeRole to student: onSuccess:")
    }

}
