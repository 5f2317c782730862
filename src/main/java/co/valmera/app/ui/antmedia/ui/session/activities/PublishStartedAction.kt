package co.valmera.app.ui.antmedia.ui.session.activities

import mj.Logger
import session.AppSessionManager

/**
 * A null stream id is logged but no event is sent.
 */
internal fun publishStartedAction(streamId: String?) {
    Logger.debug("HMSLiveClassActivity", "onPublishStarted: $streamId")
    if (streamId != null) AppSessionManager.getInstance().logEvent(false, 154, streamId)
}
