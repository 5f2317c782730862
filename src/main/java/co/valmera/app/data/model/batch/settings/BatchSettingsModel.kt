/*
 * Gson fills the settings under "data": the owners as NameId items and the list of things
 * co-owners may manage. Each level is nullable, so an absent key at any depth gives null.
 */
package co.valmera.app.data.model.batch.settings

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.NameId
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** {"data": a batch's settings}: who owns it and what its co-owners may manage. */
class BatchSettingsModel : BaseResponseModel() {
    @Expose @SerializedName("data") var data: BatchSettings? = null

    class BatchSettings {
        /**
         * The owner comes as a list of NameId entries, each with an id and a name.
         */
        @Expose @SerializedName("owner") var owner: ArrayList<NameId>? = null
        @Expose @SerializedName("batchCoownerSettings") var batchCoownerSettings: ArrayList<CoownerSetting>? = null
    }

    /** One thing co-owners may manage in the batch, by its type ("BATCH", "TEST"...). */
    class CoownerSetting {
        /**
         * Only the type name is read; any other key in each entry is ignored.
         */
        @Expose @SerializedName("type") var type: String? = null
    }
}
