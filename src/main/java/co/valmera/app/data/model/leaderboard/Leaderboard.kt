/*
 * Maps one leaderboard row, bound by @SerializedName alone; a missing rank reads as 0 and a
 * missing score as 0.0.
 */
package co.valmera.app.data.model.leaderboard

import com.google.gson.annotations.SerializedName

/** One row of a leaderboard: a student's rank and score. */
class Leaderboard {
    @SerializedName("rank")
    var rank: Int = 0

    @SerializedName("name")
    var name: String? = null

    @SerializedName("score")
    var score: Double = 0.0
}
