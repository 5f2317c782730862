/*
 * CreditInfo is the payload of info rows and terms; Response nests it under "data" in a
 * BaseResponseModel subclass.
 */
package co.valmera.app.data.model.credit

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** How coins are earned: info rows and the terms text. */
class CreditInfo {
    /**
     * Declared val, so app code cannot reassign it; only deserialization fills it.
     */
    @Expose @SerializedName("creditInfoItems") val creditInfoItems: ArrayList<CreditInfoItem>? = null
    @Expose @SerializedName("termsText") var termsText: String? = null

    class CreditInfoItem {
        @Expose @SerializedName("title") var title: String? = null
        @Expose @SerializedName("description") var description: String? = null
    }

    class Response : BaseResponseModel() {
        @Expose @SerializedName("data") var data: CreditInfo? = null
    }
}
