/*
 * Holds a screen name and its string parameters, filled by Gson from JSON or rebuilt from a
 * Parcel. writeToParcel writes all ten strings in one fixed order and the Parcel constructor reads
 * them back in that same order, so a new field must be added to both at the same position.
 */
package co.valmera.app.data.model.common.deeplink

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A screen of the app with up to four parameters, as deeplinks and notifications name it. */
class DeeplinkModel() : Parcelable {
    @Expose @SerializedName("screen") var screen: String? = null
    @Expose @SerializedName("paramOne") var paramOne: String? = null
    @Expose @SerializedName("paramTwo") var paramTwo: String? = null
    @Expose @SerializedName("paramThree") var paramThree: String? = null
    @Expose @SerializedName("paramFour") var paramFour: String? = null
    @Expose @SerializedName("paramTracking") var paramTracking: String? = null
    // ---- live room ----
    @Expose @SerializedName("paramFive") var paramFive: String? = null
    @Expose @SerializedName("paramSix") var paramSix: String? = null
    @Expose @SerializedName("paramList") var paramList: String? = null
    // ---- course store ----
    /** The screen that opened the deeplink. */
    @Expose @SerializedName("paramSource") var paramSource: String? = null

    /**
     * Reads by position, not by name: one read out of step with writeToParcel shifts every later
     * value into the wrong property.
     */
    constructor(parcel: Parcel) : this() {
        screen = parcel.readString()
        paramOne = parcel.readString()
        paramTwo = parcel.readString()
        paramThree = parcel.readString()
        paramFour = parcel.readString()
        paramTracking = parcel.readString()
        paramFive = parcel.readString()
        paramSix = parcel.readString()
        paramList = parcel.readString()
        paramSource = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeString accepts null, so unset parameters come back as null.
        listOf(screen, paramOne, paramTwo, paramThree, paramFour, paramTracking, paramFive, paramSix, paramList, paramSource).forEach { parcel.writeString(it) }
    }

    override fun describeContents() = 0

    /**
     * Must be named CREATOR, since the Parcelable framework looks it up by that name.
     */
    companion object CREATOR : Parcelable.Creator<DeeplinkModel> {
        override fun createFromParcel(parcel: Parcel) = DeeplinkModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<DeeplinkModel>(size)
    }
}
