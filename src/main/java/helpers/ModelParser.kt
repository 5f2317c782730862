/*
 * Each public parser hands its string and target class to one Gson parse. Null or empty text gives
 * null without logging. Malformed text is logged through CollectionUtils and also gives null, so
 * parse failures never reach the caller.
 */
package helpers

import co.valmera.app.data.model.batch.overview.BatchDetailsModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.event.EventModel
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import com.google.gson.Gson
import mj.CollectionUtils

/** Reads the JSON a web page hands over; text that is not such JSON gives null. */
object ModelParser {
    /**
     * One Gson instance is shared by all the parsers.
     */
    private val gson = Gson()

    private fun <T> parse(json: String?, type: Class<T>): T? = try {
        if (json.isNullOrEmpty()) null else gson.fromJson(json, type)
    } catch (e: Exception) {
        CollectionUtils.logException(e)
        null
    }

    @JvmStatic
    fun parseDeeplink(json: String?) = parse(json, DeeplinkModel::class.java)

    @JvmStatic
    fun parseDeeplinkV2(json: String?) = parse(json, DeeplinkModel::class.java)

    @JvmStatic
    fun parseContent(json: String?) = parse(json, ContentBaseModel::class.java)

    @JvmStatic
    fun parseLiveCard(json: String?) = parse(json, BatchDetailsModel.LiveCard::class.java)

    @JvmStatic
    fun parseEvent(json: String?) = parse(json, EventModel::class.java)
}
