package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel

// Finishes the activity after the live class has ended
class EndClassResponseHandler(private val activity: HMSLiveClassActivity) {
    operator fun invoke(responseModel: EndLiveClassResponseModel) {
        // The response content is ignored; the activity finishes after a one-second delay.
        activity.delayedFinish(1000L)
    }
}
