package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A tutor as lists show them: id and name. */
class TutorBaseModel() : Parcelable {
    @Expose @SerializedName("tutorId") var tutorId: Int = -1
    @Expose @SerializedName("name") var name: String? = null

    constructor(parcel: Parcel) : this() {
        tutorId = parcel.readInt()
        name = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(tutorId)
        dest.writeString(name)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<TutorBaseModel> {
        override fun createFromParcel(parcel: Parcel) = TutorBaseModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<TutorBaseModel>(size)
    }
}
