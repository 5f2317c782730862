/*
 * A Gson model of a live poll; every field has a default, so a response missing a key leaves it
 * null, or 0 for createdAt.
 */
package co.valmera.app.data.model.antmedia

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A poll the tutor started in a live session: its question, options and how long it stays open (seconds). */
class CreatedPollData(
    @Expose @SerializedName("pollId") var pollId: String? = null,
    @Expose @SerializedName("sessionId") var sessionId: String? = null,
    @Expose @SerializedName("question") var question: String? = null,
    @Expose @SerializedName("optionList") var optionList: ArrayList<OptionData>? = null,
    @Expose @SerializedName("duration") var duration: Int? = null,
    /** When the poll was made, in epoch milliseconds. */
    @Expose @SerializedName("createdAt") var createdAt: Long = 0L
) {
    /**
     * Spells out every field, listing the options through OptionData's own toString.
     */
    override fun toString() =
        "CreatedPollData(pollId=$pollId, sessionId=$sessionId, question=$question, optionList=$optionList, duration=$duration, createdAt=$createdAt)"
}
