/*
 * Maps the data of fetchCourseFaculties: the page's faculties as a FacultiesModel, the rights text
 * as a FacultyPermissionModel and the suggested tutors as RecommendedFacultyModel rows.
 * @SerializedName binds the JSON keys to the property names, which differ from them.
 */
package co.valmera.app.data.model.videostore.overview.faculty

import com.google.gson.annotations.SerializedName

/** One page of a course's faculties, with the rights text and the suggested faculties. */
class AllFacultiesModel {
    @SerializedName("faculties")
    var facultiesModel: FacultiesModel? = null

    @SerializedName("facultyPermission")
    var facultyPermissionModel: FacultyPermissionModel? = null

    @SerializedName("recommendedFaculties")
    var recommendedFacultiesList: ArrayList<RecommendedFacultyModel>? = null
}
