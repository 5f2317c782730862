/*
 * Maps one row of FacultiesModel.facultiesInfoList; every field is nullable, so a missing key
 * leaves null.
 */
package co.valmera.app.data.model.videostore.overview.faculty

import com.google.gson.annotations.SerializedName

/** A faculty of a course. */
class FacultiesInfoModel {
    @SerializedName("id")
    var id: Int? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("image")
    var image: String? = null
}
