/*
 * Gson fills these classes from a tutor's batch listing. The response's data holds one page of
 * batch cards and two counts. Each card extends BatchBaseModel with a label, a few students and a
 * student count. Every field is nullable and stays null when its key is absent.
 */
package co.valmera.app.data.model.batchV2

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.StudentBaseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One page of a tutor's batches, with the totals of their batches. */
class BatchesListingModel : BaseResponseModel() {
    @Expose
    @SerializedName("data")
    var data: TotalBatchesNew? = null

    class TotalBatchesNew {
        @Expose
        @SerializedName("batchList")
        var batchList: ArrayList<BatchNew>? = null

        @Expose
        @SerializedName("totalBatchesCount")
        var totalBatchesCount: Int? = null

        @Expose
        @SerializedName("archivedBatchesCount")
        var archivedBatchesCount: Int? = null
    }

    /** A batch card: its label, the first students and how many students it has. */
    class BatchNew : BatchBaseModel() {
        @Expose
        @SerializedName("labelDesc")
        var labelDesc: String? = null

        @Expose
        @SerializedName("students")
        var students: ArrayList<StudentBaseModel>? = null

        /**
         * The full number of students. students may hold fewer entries, so read the count from
         * here, not from the list's size.
         */
        @Expose
        @SerializedName("currentStudentsCount")
        var currentStudentsCount: Int? = null
    }
}
