/*
 * Gson reads the tutor list into these two classes. Both properties start non-null, so a response
 * with no data or tutorsList key yields an empty list rather than null.
 */
package co.valmera.app.data.model.caretaker

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.TutorBaseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** {"data": {"tutorsList": [...]}}: the tutors whose fees the signed-in user may see. */
class GetTutorsModel : BaseResponseModel() {
    @Expose @SerializedName("data") var getTutors: GetTutors = GetTutors()

    class GetTutors {
        @Expose @SerializedName("tutorsList") var tutorsList: ArrayList<TutorBaseModel> = ArrayList()
    }
}
