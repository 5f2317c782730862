package co.valmera.app.data.model.chatV2

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A chat message: its attachment's url once uploaded, or the local path it is still to be uploaded
 * from, and its status (MessageStatus).
 */
class MessageV2() : Parcelable {
    @Expose @SerializedName("attachmentUrl") var messageAttachmentUrl: String? = null
    @Expose @SerializedName("status") var messageStatus: Int? = null

    @Transient var messageAttachmentLocalPath: String? = null

    constructor(parcel: Parcel) : this() {
        messageAttachmentUrl = parcel.readString()
        messageStatus = parcel.readValue(Int::class.java.classLoader) as Int?
        messageAttachmentLocalPath = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(messageAttachmentUrl)
        parcel.writeValue(messageStatus)
        parcel.writeString(messageAttachmentLocalPath)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<MessageV2> {
        override fun createFromParcel(parcel: Parcel) = MessageV2(parcel)
        override fun newArray(size: Int) = arrayOfNulls<MessageV2>(size)
    }
}
