/*
 * Models a country row for a picker, parsed from JSON and passed between components as a Parcel.
 * isHeader has no JSON annotation; it is set on the device and travels only through the parcel,
 * written as the int 1 or 0. The Parcel constructor reads the three strings and then the flag, in
 * the same order writeToParcel writes them.
 */
package co.valmera.app.data.model.signups

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A country a contact can sign up from: its name, code and dial code; a header row holds only a letter. */
class CountryResponse() : Parcelable {
    @Expose @SerializedName("countryname") var countryname: String? = null
    @Expose @SerializedName("courtryCode") var courtryCode: String? = null
    @Expose @SerializedName("countryISO") var countryISO: String? = null
    var isHeader: Boolean = false

    constructor(parcel: Parcel) : this() {
        countryname = parcel.readString()
        courtryCode = parcel.readString()
        countryISO = parcel.readString()
        // Any value other than 1 reads back as false.
        isHeader = parcel.readInt() == 1
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(countryname)
        parcel.writeString(courtryCode)
        parcel.writeString(countryISO)
        parcel.writeInt(if (isHeader) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<CountryResponse> {
        override fun createFromParcel(parcel: Parcel) = CountryResponse(parcel)
        override fun newArray(size: Int) = arrayOfNulls<CountryResponse>(size)
    }
}
