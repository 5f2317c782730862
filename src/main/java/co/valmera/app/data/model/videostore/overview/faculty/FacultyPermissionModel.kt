/*
 * Carries the faculty rights text from JSON and across components as a Parcelable: a heading, a
 * first line, and the lists of allowed and disallowed actions. writeToParcel writes text, line1,
 * doList and dontList in that order. createFromParcel reads them back in the same order, so the
 * two must always change together.
 */
package co.valmera.app.data.model.videostore.overview.faculty

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** What a faculty of a course may and may not do. */
class FacultyPermissionModel(
    @SerializedName("text") var text: String? = null,
    @SerializedName("line1") var line1: String? = null,
    @SerializedName("doList") var doList: ArrayList<String>? = null,
    @SerializedName("dontList") var dontList: ArrayList<String>? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeString(line1)
        // writeStringList pairs with createStringArrayList when reading; a null list is written as
        // a negative length and read back as null, not as an empty list.
        parcel.writeStringList(doList)
        parcel.writeStringList(dontList)
    }

    companion object CREATOR : Parcelable.Creator<FacultyPermissionModel> {
        override fun createFromParcel(parcel: Parcel) = FacultyPermissionModel(
            parcel.readString(), parcel.readString(), parcel.createStringArrayList(), parcel.createStringArrayList()
        )

        override fun newArray(size: Int): Array<FacultyPermissionModel?> = arrayOfNulls(size)
    }
}
