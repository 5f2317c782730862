/*
 * Handles a stream URL response by storing the URL in the shared holder and opening the player.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.data.model.hms.responseModel.HmsStreamUrlResponse
import kotlin.jvm.internal.Ref

internal class StreamUrlCallback(
    private val urlHolder: Ref.ObjectRef<String>,
    private val defaultUrl: String,
    private val activity: HMSLiveClassActivity
) : Function1<HmsStreamUrlResponse?, kotlin.Unit> {
    override operator fun invoke(response: HmsStreamUrlResponse?) {
        // A null response or null data gives defaultUrl; an empty URL is still stored, but the
        // player gets defaultUrl.
        val data = response?.data ?: defaultUrl
        urlHolder.element = data
        if (urlHolder.element.length > 0) {
            activity.showPlayer(urlHolder.element)
        } else {
            activity.showPlayer(defaultUrl)
        }
    }
}
