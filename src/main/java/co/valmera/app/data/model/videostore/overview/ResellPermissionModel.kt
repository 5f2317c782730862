/*
 * Carries one reseller right both from JSON, through the annotated constructor properties, and
 * between Android components as a Parcelable. writeToParcel writes id, label, description and
 * status, and createFromParcel reads them back in that same order. Changing one side without the
 * other would shift every later field.
 */
package co.valmera.app.data.model.videostore.overview

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** One right a reseller of a course has: status 1 on, 0 off, -1 not shown. */
class ResellPermissionModel(
    @SerializedName("id") var id: Int = -1,
    @SerializedName("label") var label: String? = null,
    @SerializedName("description") var description: String? = null,
    @SerializedName("status") var status: Int = 0
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(label)
        parcel.writeString(description)
        parcel.writeInt(status)
    }

    /**
     * Naming the companion CREATOR makes Kotlin emit a static CREATOR field on the class, which is
     * the name Parcelable unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<ResellPermissionModel> {
        override fun createFromParcel(parcel: Parcel) =
            ResellPermissionModel(parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readInt())

        override fun newArray(size: Int): Array<ResellPermissionModel?> = arrayOfNulls(size)
    }
}
