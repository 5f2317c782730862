/*
 * A Gson model of a poll option; percent and selection stay 0 until results fill them.
 */
package co.valmera.app.data.model.antmedia

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One answer of a live poll: its index, its text, and once results are in, its share of the votes. */
class OptionData(
    @Expose @SerializedName("index") var index: String? = null,
    @Expose @SerializedName("text") var text: String? = null,
    @Expose @SerializedName("name") var name: String? = null,
    @Expose @SerializedName("percent") var percent: Float = 0f,
    @Expose @SerializedName("selection") var selection: Int = 0
) {
    /**
     * Lists all five fields in declaration order.
     */
    override fun toString() = "OptionData(index=$index, text=$text, name=$name, percent=$percent, selection=$selection)"
}
