/*
 * Gson fills the page under "data": the students and the two counts. data itself stays null if the
 * server sends none, while inside it the list starts empty and the counts start at 0.
 */
package co.valmera.app.data.model.batch.list

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.StudentBaseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A page of a batch's students, with how many are active and inactive. */
class BatchStudentsModel : BaseResponseModel() {
    @Expose @SerializedName("data") var data: Data? = null

    class Data {
        @Expose @SerializedName("students") var students: ArrayList<StudentBaseModel> = ArrayList()
        /**
         * The counts come in their own keys and are not derived from the students list.
         */
        @Expose @SerializedName("activeCount") var activeCount: Int = 0
        @Expose @SerializedName("inactiveCount") var inactiveCount: Int = 0
    }
}
