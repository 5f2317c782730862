/*
 * Maps one entry of AllFacultiesModel.recommendedFacultiesList: a suggested tutor's name, contact
 * and picture, each left null when its key is absent.
 */
package co.valmera.app.data.model.videostore.overview.faculty

import com.google.gson.annotations.SerializedName

/** A tutor of the organisation suggested as a faculty of the course. */
class RecommendedFacultyModel {
    @SerializedName("name")
    var name: String? = null

    @SerializedName("mobile")
    var mobile: String? = null

    @SerializedName("email")
    var email: String? = null

    @SerializedName("image")
    var image: String? = null
}
