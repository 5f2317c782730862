/*
 * Parses one page of sign-ups. count is the overall total; it defaults to 0 and usersList to an
 * empty list when their keys are absent.
 */
package co.valmera.app.data.model.signups

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A page of the students who signed up on the app, with how many there are in all. */
class SignUpsModel {
    @Expose @SerializedName("signUps") var signUps: SignUps = SignUps()

    class SignUps {
        @Expose @SerializedName("count") var count: Int = 0
        @Expose @SerializedName("usersList") var usersList: ArrayList<SignUpsStudentModel> = ArrayList()
    }
}
