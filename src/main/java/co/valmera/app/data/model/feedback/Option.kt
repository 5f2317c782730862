/*
 * An answer's fields come from Gson or a Parcel; its DeeplinkModel is written into the same Parcel
 * and read back in the same order as the rest.
 */
package co.valmera.app.data.model.feedback

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One answer to a feedback question; choosing it may lead to a child question or a deeplink. */
class Option() : Parcelable {
    @Expose @SerializedName("id") var id: Int? = null
    @Expose @SerializedName("text") var text: String? = null
    @Expose @SerializedName("responseText") var responseText: String? = null
    /**
     * A string, unlike the Int id.
     */
    @Expose @SerializedName("childQuestionId") var childQuestionId: String? = null
    @Expose @SerializedName("deeplink") var deeplinkModel: DeeplinkModel? = null

    constructor(parcel: Parcel) : this() {
        // The nullable Int goes through readValue and writeValue so that null survives; readInt
        // could not carry it.
        id = parcel.readValue(Int::class.java.classLoader) as Int?
        text = parcel.readString()
        responseText = parcel.readString()
        childQuestionId = parcel.readString()
        // The class loader lets the Parcel find DeeplinkModel's CREATOR; a null link is read back
        // as null.
        deeplinkModel = parcel.readParcelable(DeeplinkModel::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(text)
        parcel.writeString(responseText)
        parcel.writeString(childQuestionId)
        parcel.writeParcelable(deeplinkModel, flags)
    }

    override fun describeContents() = 0

    /**
     * Named CREATOR so the Parcelable framework can find it.
     */
    companion object CREATOR : Parcelable.Creator<Option> {
        override fun createFromParcel(parcel: Parcel) = Option(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Option>(size)
    }
}
