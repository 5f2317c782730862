/*
 * Holds a tutor as Gson reads it and carries it between screens in a Parcel, where the four fields
 * go out and come back in one fixed order.
 */
package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A tutor as lists show them: id, name, picture and premium status. */
class TutorBaseModel() : Parcelable {
    /**
     * Starts at -1 until set, and premiumStatus starts at 0, so both stay at these values when the
     * server omits them.
     */
    @Expose @SerializedName("tutorId") var tutorId: Int = -1
    @Expose @SerializedName("name") var name: String? = null
    @Expose @SerializedName("imageUrl") var imageUrl: String? = null
    @Expose @SerializedName("premiumStatus") var premiumStatus: Int = 0

    /**
     * Reads in the same order writeToParcel writes; both ints use readInt, so neither can carry
     * null.
     */
    constructor(parcel: Parcel) : this() {
        tutorId = parcel.readInt()
        name = parcel.readString()
        imageUrl = parcel.readString()
        premiumStatus = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(tutorId)
        dest.writeString(name)
        dest.writeString(imageUrl)
        dest.writeInt(premiumStatus)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<TutorBaseModel> {
        override fun createFromParcel(parcel: Parcel) = TutorBaseModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<TutorBaseModel>(size)
    }
}
