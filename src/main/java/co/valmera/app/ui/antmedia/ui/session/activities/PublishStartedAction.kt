/*
 * Logs the stream id when publishing starts, and reports the stream's status to the app services
 * only when that id is non-null.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import mj.Logger
import services.AppServices

internal fun publishStartedAction(streamId: String?) {
    Logger.d("HMSLiveClassActivity", "onPublishStarted: $streamId")
    if (streamId != null) AppServices.getInstance().updateStreamStatus(false, 154, streamId)
}
