/*
 * Question fields come from Gson or a Parcel; the Parcel constructor reads them in the order
 * writeToParcel writes them, with the options last as a typed list of Option.
 */
package co.valmera.app.data.model.feedback

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A feedback question the server asks the user, with its options. */
class CustomerFeedbackModel() : Parcelable {
    @Expose @SerializedName("id") var id: Int = 0
    @Expose @SerializedName("heading") var heading: String? = null
    @Expose @SerializedName("subHeading") var subHeading: String? = null
    @Expose @SerializedName("isMultiselect") var isMultiselect: Boolean? = null
    @Expose @SerializedName("options") var options: ArrayList<Option>? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        heading = parcel.readString()
        subHeading = parcel.readString()
        // readValue pairs with writeValue, which tags the value's type, so a null Boolean comes
        // back as null.
        isMultiselect = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        options = parcel.createTypedArrayList(Option.CREATOR)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(heading)
        parcel.writeString(subHeading)
        parcel.writeValue(isMultiselect)
        // Each Option is written with its own writeToParcel; createTypedArrayList reads a null
        // list back as null.
        parcel.writeTypedList(options)
    }

    override fun describeContents() = 0

    /**
     * Named CREATOR so the Parcelable framework can find it.
     */
    companion object CREATOR : Parcelable.Creator<CustomerFeedbackModel> {
        override fun createFromParcel(parcel: Parcel) = CustomerFeedbackModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<CustomerFeedbackModel>(size)
    }
}
