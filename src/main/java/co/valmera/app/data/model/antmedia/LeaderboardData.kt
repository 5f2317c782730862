package co.valmera.app.data.model.antmedia

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One student's line on a live session's poll leaderboard. */
class LeaderboardData(
    @Expose @SerializedName("userId") var userId: String? = null,
    @Expose @SerializedName("name") var name: String? = null,
    @Expose @SerializedName("imageUrl") var imageUrl: String? = null,
    @Expose @SerializedName("rank") var rank: Int = 0,
    @Expose @SerializedName("score") var score: Int = 0
)
