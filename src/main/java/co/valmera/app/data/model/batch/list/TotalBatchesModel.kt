/*
 * Gson fills data, then batchList within it; either may be null, so reaching the list takes two
 * null checks.
 */
package co.valmera.app.data.model.batch.list

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** {"data": {"batchList": [...]}}: the tutor's batches. */
class TotalBatchesModel : BaseResponseModel() {
    @Expose @SerializedName("data") var totalBatches: TotalBatches? = null

    class TotalBatches {
        /**
         * The property name differs from the JSON key "batchList"; SerializedName is what binds
         * them.
         */
        @Expose @SerializedName("batchList") var batchesList: ArrayList<BatchList>? = null
    }
}
