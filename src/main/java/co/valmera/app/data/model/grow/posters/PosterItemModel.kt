/*
 * Poster template fields as Gson maps them; Serializable, so a whole instance can go into a Bundle
 * or Intent extra.
 */
package co.valmera.app.data.model.grow.posters

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A marketing poster template: its image and the texts a tutor may change on it. */
class PosterItemModel : Serializable {
    /**
     * -1 until the server sends an id.
     */
    @Expose @SerializedName("id") var id: Int = -1
    @Expose @SerializedName("type") var type: String? = null
    @Expose @SerializedName("templateImage") var templateImage: String? = null
    @Expose @SerializedName("heading") var heading: String? = null
    /**
     * Each title and tip stays null when its key is absent.
     */
    @Expose @SerializedName("title1") var title1: String? = null
    @Expose @SerializedName("title2") var title2: String? = null
    @Expose @SerializedName("title3") var title3: String? = null
    /**
     * Property names keep the JSON's underscore form, tip_1 to tip_4.
     */
    @Expose @SerializedName("tip_1") var tip_1: String? = null
    @Expose @SerializedName("tip_2") var tip_2: String? = null
    @Expose @SerializedName("tip_3") var tip_3: String? = null
    @Expose @SerializedName("tip_4") var tip_4: String? = null
}
