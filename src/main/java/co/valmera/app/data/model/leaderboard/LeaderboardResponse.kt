/*
 * Maps one leaderboard page. The lists default to empty and hasMore to false, so a missing key
 * ends paging.
 */
package co.valmera.app.data.model.leaderboard

import co.valmera.app.data.model.base.NameId
import com.google.gson.annotations.SerializedName

/** A page of a leaderboard, the batches it can be narrowed to and the link to share it. */
class LeaderboardResponse {
    @SerializedName("data")
    var data: Data? = null

    class Data {
        @SerializedName("leaderboards")
        var leaderboards: ArrayList<Leaderboard> = arrayListOf()

        /**
         * The batches the board can be narrowed to, as NameId pairs.
         */
        @SerializedName("batches")
        var batches: ArrayList<NameId> = arrayListOf()

        @SerializedName("shareLink")
        var shareLink: String? = null

        @SerializedName("hasMore")
        var hasMore: Boolean = false
    }
}
