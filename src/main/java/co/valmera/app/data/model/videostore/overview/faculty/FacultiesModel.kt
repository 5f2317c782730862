/*
 * Maps the faculties block of AllFacultiesModel; the JSON key list is bound to facultiesInfoList,
 * and each of its rows is a FacultiesInfoModel.
 */
package co.valmera.app.data.model.videostore.overview.faculty

import com.google.gson.annotations.SerializedName

/** The course's faculties: a heading and the page's rows. */
class FacultiesModel {
    @SerializedName("text")
    var text: String? = null

    @SerializedName("list")
    var facultiesInfoList: ArrayList<FacultiesInfoModel>? = null
}
