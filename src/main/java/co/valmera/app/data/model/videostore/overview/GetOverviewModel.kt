package co.valmera.app.data.model.videostore.overview

import com.google.gson.annotations.SerializedName

/** A course's overview as the store's screens read it: the states an address may be in. */
class GetOverviewModel {

    class States(
        @SerializedName("id") var id: Int? = null,
        @SerializedName("name") var name: String? = null
    )

    class OverViewCourseModel(
        @SerializedName("states") var states: List<States>? = null
    )
}
