package co.valmera.app.data.model.notices.history

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One notice sent to a batch: its text, when and by whom. */
class NoticeHistoryItem() : Parcelable {
    @Expose @SerializedName("id") var id: Int? = null
    @Expose @SerializedName("description") var description: String? = null
    @Expose @SerializedName("time") var time: String? = null
    @Expose @SerializedName("tutorName") var tutorName: String? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Int::class.java.classLoader) as Int?
        description = parcel.readString()
        time = parcel.readString()
        tutorName = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(description)
        parcel.writeString(time)
        parcel.writeString(tutorName)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<NoticeHistoryItem> {
        override fun createFromParcel(parcel: Parcel) = NoticeHistoryItem(parcel)
        override fun newArray(size: Int) = arrayOfNulls<NoticeHistoryItem>(size)
    }
}
