/*
 * Wraps ExistingData under the "data" key; because it starts as an empty object, an answer without
 * that key still gives a value rather than null.
 */
package co.valmera.app.data.model.antmedia.getExistingSession

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The server's answer to asking for a session already made. */
class ExistingSessionResponse {
    @Expose @SerializedName("data") var existingData: ExistingData = ExistingData()
}
