/*
 * Holds an organisation's share card, read from JSON, with TemplateData for the visual template.
 * Parcelling also goes through Gson: writeToParcel writes the whole object as one JSON string, and
 * CREATOR reads it back. The serialized names therefore fix both the server format and the parcel
 * format.
 */
package co.valmera.app.ui.common.appSharability.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/** The organisation's share card: the text to share and the card's template (images, colours, texts). */
data class AppSharingData(
    @SerializedName("shareText") var shareText: String? = null,
    @SerializedName("textColor") var textColor: String? = null,
    @SerializedName("templateData") var templateData: TemplateData? = null,
    @SerializedName("feature") var feature: String? = null
) : Parcelable {
    /**
     * Transient, so Gson skips it. It is lost whenever the object is parcelled or read from JSON,
     * and must be set again after the data crosses screens.
     */
    @Transient private var analyticsEventData: AnalyticsEventData? = null

    /** The card's template, as the home reads it. */
    val template get() = templateData

    fun setAnalyticsEventData(data: AnalyticsEventData?) {
        analyticsEventData = data
    }

    data class TemplateData(
        @SerializedName("backgroundImage") var backgroundImage: String? = null,
        @SerializedName("logo") var logo: String? = null,
        @SerializedName("bannerImage") var bannerImage: String? = null,
        @SerializedName("headingColor") var headingColor: String? = null,
        @SerializedName("heading") var heading: String? = null,
        @SerializedName("subheading") var subheading: String? = null,
        @SerializedName("title") var title: String? = null,
        @SerializedName("message") var message: String? = null,
        @SerializedName("achievedNumber") var achievedNumber: String? = null
    )

    /**
     * Every field Gson can write survives the trip. Null fields are left out of the JSON and come
     * back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<AppSharingData> {
        override fun createFromParcel(parcel: Parcel): AppSharingData =
            Gson().fromJson(parcel.readString(), AppSharingData::class.java)

        override fun newArray(size: Int) = arrayOfNulls<AppSharingData>(size)
    }
}
