package co.valmera.app.data.model.hms

import co.valmera.app.data.model.antmedia.PollResultData
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A live poll's results as the session metadata keeps them; [type] is POLL_CREATED or POLL_RESULT. */
class PollResult(
    @Expose @SerializedName("type") var type: String? = null,
    @Expose @SerializedName("options") var options: ArrayList<PollResultData>? = null
)
