package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel

/**
 * Handle response from server on end of live session.
 * This leaves the session after one second.
 */


class EndLiveClassResponseHandler(private val activity: LiveSessionActivity): (EndLiveClassResponseModel) -> Unit {
    /**
     * The response content is not read; any response leads to leaving the session.
     */
    override fun invoke(endLiveClassResponseModel: EndLiveClassResponseModel) {
        onEndLiveClassResponse(endLiveClassResponseModel)
    }

    private fun onEndLiveClassResponse(endLiveClassResponseModel: EndLiveClassResponseModel?) {
        // Waits 1000 ms, that is one second, before leaving.
        exitSession(activity, 1000L)
    }

}
