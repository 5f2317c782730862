/*
 * Wraps ExistingDataV3 under the "data" key and starts from an empty instance, so an answer
 * lacking "data" leaves every field at its default.
 */
package co.valmera.app.data.model.antmedia.getExistingSession

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The live services' answer to asking for a session already made. */
class ExistingSessionResponseV3 {
    @Expose @SerializedName("data") var existingData: ExistingDataV3 = ExistingDataV3()
}
