/*
 * Enquiry fields are filled by Gson or rebuilt from a Parcel, whose constructor reads the id as an
 * int and then seven strings in exactly the order writeToParcel writes them; a new field must be
 * added to both at the same position.
 */
package co.valmera.app.data.model.enquiry

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A prospective student's enquiry: who asked, about what, and where it stands. */
class Enquiry() : Parcelable {
    /**
     * -1 until Gson or a Parcel supplies an id.
     */
    @Expose @SerializedName("id") var id: Int = -1
    @Expose @SerializedName("name") var name: String? = null
    @Expose @SerializedName("mobile") var mobile: String? = null
    @Expose @SerializedName("subject") var subject: String? = null
    @Expose @SerializedName("source") var source: String? = null
    @Expose @SerializedName("status") var status: String? = null
    @Expose @SerializedName("assignedLeadName") var assignedLeadName: String? = null
    @Expose @SerializedName("notes") var notes: String? = null

    /**
     * A read out of step with writeToParcel would shift every later string into the wrong
     * property.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        name = parcel.readString()
        mobile = parcel.readString()
        subject = parcel.readString()
        source = parcel.readString()
        status = parcel.readString()
        assignedLeadName = parcel.readString()
        notes = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The id is a non-null Int, so writeInt is enough; writeString takes the nullable strings.
        dest.writeInt(id)
        dest.writeString(name)
        dest.writeString(mobile)
        dest.writeString(subject)
        dest.writeString(source)
        dest.writeString(status)
        dest.writeString(assignedLeadName)
        dest.writeString(notes)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Enquiry> {
        override fun createFromParcel(parcel: Parcel) = Enquiry(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Enquiry>(size)
    }
}
