/*
 * Holds the fee structures from the "structures" key; the list starts empty, so an absent key
 * still yields a list rather than null.
 */
package co.valmera.app.data.model.payments.structure

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The tutor's fee-structure templates. */
class FeeStructureModel : BaseResponseModel() {
    @Expose @SerializedName("structures") var structures: ArrayList<FeeStructure> = ArrayList()
}
