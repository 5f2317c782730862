/*
 * A badge parsed from JSON that can travel both as Serializable and as a Parcel. The Parcel
 * constructor reads iconUrl, header, subHeader and subText in the order writeToParcel writes them.
 * A new field has to go in the same place on both sides. All four strings are nullable.
 */
package co.valmera.app.data.model.videostore.course

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A badge the server puts on a card or result: its icon and the texts it shows. */
class Label() : Serializable, Parcelable {
    @Expose @SerializedName("iconUrl") var iconUrl: String? = null
    @Expose @SerializedName("header") var header: String? = null
    @Expose @SerializedName("subHeader") var subHeader: String? = null
    @Expose @SerializedName("subText") var subText: String? = null

    constructor(parcel: Parcel) : this() {
        iconUrl = parcel.readString()
        header = parcel.readString()
        subHeader = parcel.readString()
        subText = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(iconUrl)
        parcel.writeString(header)
        parcel.writeString(subHeader)
        parcel.writeString(subText)
    }

    /**
     * No file descriptors are written, so there are no special contents to flag.
     */
    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Label> {
        override fun createFromParcel(parcel: Parcel) = Label(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Label>(size)
    }
}
