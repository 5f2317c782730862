/*
 * Carries the out-of-credits warning text and colour, read from JSON through Gson and passed
 * between Android components as a Parcelable.
 */
package co.valmera.app.data.model.liveClasses

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The warning that live-class credits have run out, as a batch card carries it. */
class CreditsExhaustedMessage() : Parcelable {
    @Expose @SerializedName("message") var message: String? = null
    @Expose @SerializedName("color") var color: String? = null

    /**
     * Reads message and then color, in the same order writeToParcel writes them; changing one
     * order without the other swaps the two fields.
     */
    constructor(parcel: Parcel) : this() {
        message = parcel.readString()
        color = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(message)
        parcel.writeString(color)
    }

    override fun describeContents() = 0

    /**
     * Named CREATOR, as Parcelable requires, so the platform finds it as the class's static
     * CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<CreditsExhaustedMessage> {
        override fun createFromParcel(parcel: Parcel) = CreditsExhaustedMessage(parcel)
        override fun newArray(size: Int) = arrayOfNulls<CreditsExhaustedMessage>(size)
    }
}
