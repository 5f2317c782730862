package co.valmera.app.data.model.videostore.overview.faculty

import com.google.gson.annotations.SerializedName

/** A faculty's new status on a course (0 removes the faculty). */
class UpdateFacultyModel(
    @SerializedName("id") var id: Int,
    @SerializedName("status") var status: Int
)
