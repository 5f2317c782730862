/*
 * Gson fills Content from a conversation's JSON. The class is Parcelable so the card can go to
 * another screen with its conversation. Ten text fields and a DeeplinkModel make up its state.
 * Every one is nullable and stays null when its key is absent.
 */
package co.valmera.app.data.model.chatV2

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The content card a conversation is about (a class, a video...): a header (headerTextNew may hold
 * <<headerTimestamp>>), its name, tutor, time, picture, duration and the deeplink it opens.
 */
class Content() : Parcelable {
    @Expose @SerializedName("headerText") var headerText: String? = null
    @Expose @SerializedName("headerTextNew") var headerTextNew: String? = null
    @Expose @SerializedName("headerTimestamp") var headerTimestamp: String? = null
    @Expose @SerializedName("type") var type: String? = null
    @Expose @SerializedName("nameText") var nameText: String? = null
    @Expose @SerializedName("tutorText") var tutorText: String? = null
    @Expose @SerializedName("timeStamp") var timeStamp: String? = null
    @Expose @SerializedName("timeText") var timeText: String? = null
    @Expose @SerializedName("imageUrl") var imageUrl: String? = null
    @Expose @SerializedName("duration") var duration: String? = null
    @Expose @SerializedName("deeplink") var deeplink: DeeplinkModel? = null

    constructor(parcel: Parcel) : this() {
        headerText = parcel.readString()
        headerTextNew = parcel.readString()
        headerTimestamp = parcel.readString()
        type = parcel.readString()
        nameText = parcel.readString()
        tutorText = parcel.readString()
        timeStamp = parcel.readString()
        timeText = parcel.readString()
        imageUrl = parcel.readString()
        duration = parcel.readString()
        // DeeplinkModel's class loader is passed so the Parcel can find its class when it rebuilds
        // the nested object. It must come last because writeToParcel writes it after the strings.
        deeplink = parcel.readParcelable(DeeplinkModel::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The list fixes the order of the ten strings, and that order must match the readString
        // calls in the Parcel constructor. Swapping two entries here silently swaps those two
        // fields on the other side.
        listOf(headerText, headerTextNew, headerTimestamp, type, nameText, tutorText, timeStamp, timeText, imageUrl, duration)
            .forEach { parcel.writeString(it) }
        parcel.writeParcelable(deeplink, flags)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Content> {
        override fun createFromParcel(parcel: Parcel) = Content(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Content>(size)
    }
}
