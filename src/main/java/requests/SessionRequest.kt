package requests

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Asks the server to start the live session [sessionId] held for the entity [entityName]. */
class SessionRequest(
    @Expose @SerializedName("entityName") val entityName: String?,
    @Expose @SerializedName("sessionId") val sessionId: Int
)
