/*
 * Maps the paged course list from JSON with Gson. CourseListResponse carries a CourseListModel
 * page, which holds LiveCourseModel items and the hasMore flag. LiveCourseModel is also
 * Parcelable, so a course can pass between screens. Its write and read steps handle the fields in
 * the same order.
 */
package co.valmera.app.data.model.liveClasses.courseList

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A course a live class can be for, with its students; isSelected is 1 when picked. */
class LiveCourseModel() : Parcelable {
    @Expose @SerializedName("courseId") var courseId: Int? = null
    @Expose @SerializedName("name") var name: String? = null
    @Expose @SerializedName("subscribers") var subscribers: Int? = null
    @Expose @SerializedName("isSelected") var isSelected: Int? = null

    /**
     * Reads with readValue so that a null Int written by writeToParcel comes back as null, not 0.
     * The order must stay courseId, name, subscribers, isSelected to match the writer.
     */
    constructor(parcel: Parcel) : this() {
        courseId = parcel.readValue(Int::class.java.classLoader) as Int?
        name = parcel.readString()
        subscribers = parcel.readValue(Int::class.java.classLoader) as Int?
        isSelected = parcel.readValue(Int::class.java.classLoader) as Int?
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(courseId)
        parcel.writeString(name)
        parcel.writeValue(subscribers)
        parcel.writeValue(isSelected)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<LiveCourseModel> {
        override fun createFromParcel(parcel: Parcel) = LiveCourseModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<LiveCourseModel>(size)
    }
}

/** One page of the organisation's courses. */
class CourseListModel {
    @Expose @SerializedName("courses") var liveCourseListModel: ArrayList<LiveCourseModel>? = null
    /**
     * Defaults to false when the key is absent, because Gson builds this class through its
     * no-argument constructor.
     */
    @Expose @SerializedName("hasMore") var hasMore: Boolean = false
}

class CourseListResponse : BaseResponseModel() {
    @Expose @SerializedName("data") var data: CourseListModel? = null
}
