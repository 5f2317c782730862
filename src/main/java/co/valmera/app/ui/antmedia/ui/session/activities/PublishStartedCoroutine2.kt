/*
 * Logs the started stream and updates its stream status, but only when the stream ID is non-null.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import services.AppServices
import mj.Logger

 fun PublishStartedCoroutine2(streamId: String?) {
    Logger.d("LiveSessionActivity", "onPublishStarted: $streamId")
    streamId?.let {
        AppServices.getInstance().updateStreamStatus(false, 154, it)
    }
}
