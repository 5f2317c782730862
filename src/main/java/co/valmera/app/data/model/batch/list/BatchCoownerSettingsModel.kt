/*
 * Holds one permission as a type name and its value, read by Gson and carried in a Parcel as a
 * string followed by a nullable Int.
 */
package co.valmera.app.data.model.batch.list

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One co-owner permission as the settings screen returns it: its type (ATTENDANCE, STUDENT...) and value. */
class BatchCoownerSettingsModel() : Parcelable {
    @Expose @SerializedName("type") var type: String? = null
    /**
     * Nullable, so a permission without a value stays null rather than 0.
     */
    @Expose @SerializedName("value") var value: Int? = null

    /**
     * Reads the type and then the value, the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this() {
        type = parcel.readString()
        value = parcel.readValue(Int::class.java.classLoader) as Int?
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeValue(value)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BatchCoownerSettingsModel> {
        override fun createFromParcel(parcel: Parcel) = BatchCoownerSettingsModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<BatchCoownerSettingsModel>(size)
    }
}
