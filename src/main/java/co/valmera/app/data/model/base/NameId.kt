package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** An item picked from a list by its id, shown by its name (a subject, a faculty member...). */
class NameId() : Parcelable {
    @Expose
    @SerializedName("id")
    var id: Int = -1

    @Expose
    @SerializedName("name")
    var name: String? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        name = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<NameId> {
        override fun createFromParcel(parcel: Parcel) = NameId(parcel)
        override fun newArray(size: Int) = arrayOfNulls<NameId>(size)
    }
}
