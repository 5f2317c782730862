/*
 * A deferred action that passes its captured participants to the view model when invoked, and does
 * nothing when they are null.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.data.model.antmedia.RoomParticipants

internal class SetParticipantsAction(
    private val participants: RoomParticipants?,
    private val activity: LiveSessionActivity
) : () -> Unit {

    override fun invoke() {
        if (participants != null) {
            activity.mLiveSessionViewModel!!.updateParticipants(participants)
        }
    }
}
