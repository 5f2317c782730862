/*
 * Clears the hand-raise status in the live session view model, setting the state to none and the
 * raised flag to false.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import handraise.HandRaiseState

internal class HandRaiseResetAction(private val activity: LiveSessionActivity) : () -> Unit {
    override fun invoke() {
        activity.mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
        activity.mLiveSessionViewModel.setHandRaised(false)
    }
}
