/*
 * One history row as Gson maps it: coins falls back to 0 and every other field to null when its
 * key is absent.
 */
package co.valmera.app.data.model.credit

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One entry of the coin history: what earned or spent the coins, how many, and when. */
class CreditsHistory {
    @Expose @SerializedName("id") var id: Int? = null
    @Expose @SerializedName("title") var title: String? = null
    @Expose @SerializedName("coins") var coins: Int = 0
    @Expose @SerializedName("type") var type: String? = null
    @Expose @SerializedName("date") var date: String? = null
}
