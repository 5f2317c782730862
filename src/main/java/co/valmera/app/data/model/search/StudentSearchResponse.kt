/*
 * Parses a student's search results under "data" into Result rows, each with a name, a type string
 * that tells rows apart, and a batch code.
 */
package co.valmera.app.data.model.search

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** What a student's search finds: their batches and the free videos whose names hold the query. */
class StudentSearchResponse : BaseResponseModel() {
    /**
     * Null, not empty, when the response has no data key.
     */
    @Expose @SerializedName("data") var data: ArrayList<Result>? = null

    class Result {
        @Expose @SerializedName("name") var name: String? = null
        @Expose @SerializedName("type") var type: String? = null
        @Expose @SerializedName("batchCode") var batchCode: String? = null
    }
}
