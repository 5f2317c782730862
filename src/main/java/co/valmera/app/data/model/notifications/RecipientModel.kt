/*
 * Maps one recipient option from JSON and carries it, with its selected state, between screens as
 * a Parcel.
 */
package co.valmera.app.data.model.notifications

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One audience a notification can go to: an app-downloads group, a batch or a course. */
class RecipientModel() : Parcelable {
    @Expose @SerializedName("name") var name: String? = null
    @Expose @SerializedName("value") var value: Int = 0
    @Expose @SerializedName("isSelected") var isSelected: Boolean = false
    /** "radio" when only one may be chosen. */
    @Expose @SerializedName("type") var type: String? = null

    /**
     * Reads name, value, isSelected and type in the writer's order. isSelected comes back true
     * only for 1, the value writeToParcel stores for true.
     */
    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        value = parcel.readInt()
        isSelected = parcel.readInt() == 1
        type = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(value)
        // Stores the flag as 1 or 0 so that the reader can compare it with 1.
        parcel.writeInt(if (isSelected) 1 else 0)
        parcel.writeString(type)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<RecipientModel> {
        override fun createFromParcel(parcel: Parcel) = RecipientModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<RecipientModel>(size)
    }
}
