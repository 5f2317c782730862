/*
 * Holds one user a course can be recommended to. Gson fills it through the no-arg primary
 * constructor, and it travels between components as a Parcelable. The Parcel constructor reads id,
 * name and mobile in the order writeToParcel writes them, and CREATOR hands that constructor to
 * the framework.
 */
package co.valmera.app.data.model.videostore.recommendCourse

import android.os.Parcel
import android.os.Parcelable

/** A user a course can be recommended to. */
class RecommendUser() : Parcelable {
    var id: Int = 0
    var name: String? = null
    var mobile: String? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        name = parcel.readString()
        mobile = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(mobile)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<RecommendUser> {
        override fun createFromParcel(parcel: Parcel) = RecommendUser(parcel)
        override fun newArray(size: Int) = arrayOfNulls<RecommendUser>(size)
    }
}
