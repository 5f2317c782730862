/*
 * A Gson model of one option's result; percent and selection read as 0 when the server omits them.
 */
package co.valmera.app.data.model.antmedia

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The result of one poll option: its index, the share of answers (percent) and how many chose it. */
class PollResultData(
    @Expose @SerializedName("index") var index: String? = null,
    @Expose @SerializedName("percent") var percent: Float = 0f,
    @Expose @SerializedName("selection") var selection: Int = 0
) {
    /**
     * Lists the three fields in declaration order.
     */
    override fun toString() = "PollResultData(index=$index, percent=$percent, selection=$selection)"
}
