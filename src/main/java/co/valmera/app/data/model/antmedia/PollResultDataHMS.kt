package co.valmera.app.data.model.antmedia

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A poll's results as the live room sends them when the poll ends. */
class PollResultDataHMS(
    @Expose @SerializedName("pollId") var pollId: String? = null,
    @Expose @SerializedName("options") var options: List<PollResultData> = emptyList()
)
