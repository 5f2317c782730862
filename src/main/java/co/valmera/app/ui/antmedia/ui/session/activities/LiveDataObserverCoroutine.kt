package co.valmera.app.ui.antmedia.ui.session.activities

import kotlin.jvm.internal.Ref

// Observes the session state LiveData of the live session view model
class LiveDataObserverCoroutine(private val activity: HMSLiveClassActivity, private val streamCode: Ref.ObjectRef<String>, private val meetingIdValue: String) {

    fun run() {
        val callback = StreamUrlCallback(streamCode, meetingIdValue, activity)
        // Observing with the activity as lifecycle owner stops delivery when the activity is
        // destroyed, and every state change reaches the callback through the wrapper.
        activity.mLiveSessionViewModel.streamUrlResponse().observe(activity, LiveDataObserverWrapper(callback))
    }

}
