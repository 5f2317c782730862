package co.valmera.app.ui.antmedia.ui.session.activities

import o00.g0_2

// Observes the session state LiveData of the live session view model
class LiveDataObserverCoroutine(private val activity: HMSLiveClassActivity, private val streamCode: g0_2, private val meetingIdValue: String) {

    fun run() {
        val callback = StreamUrlCallback(streamCode, meetingIdValue, activity)
        // Observing with the activity as lifecycle owner stops delivery when the activity is
        // destroyed, and every state change reaches the callback through the wrapper.
        activity.mLiveSessionViewModel.getSessionState().observe(activity, LiveDataObserverWrapper(callback))
    }

}
