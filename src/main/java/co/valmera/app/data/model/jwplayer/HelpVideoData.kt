/*
 * Maps a help video's title, address, type and button label from JSON. Every field stays null when
 * the server omits it.
 */
package co.valmera.app.data.model.jwplayer

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A help video the organisation offers. */
class HelpVideoData {
    @Expose @SerializedName("title") var title: String? = null
    @Expose @SerializedName("url") var url: String? = null
    @Expose @SerializedName("type") var type: String? = null
    @Expose @SerializedName("buttonText") var buttonText: String? = null
}
