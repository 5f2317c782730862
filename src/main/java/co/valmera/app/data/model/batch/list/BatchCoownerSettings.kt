package co.valmera.app.data.model.batch.list

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BatchCoownerSettings() : Parcelable {
    @Expose
    @SerializedName("announcementPermission")
    var announcementPermission: Int = 0

    constructor(parcel: Parcel) : this() {
        announcementPermission = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(announcementPermission)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BatchCoownerSettings> {
        override fun createFromParcel(parcel: Parcel) = BatchCoownerSettings(parcel)
        override fun newArray(size: Int): Array<BatchCoownerSettings?> = arrayOfNulls(size)
    }
}
