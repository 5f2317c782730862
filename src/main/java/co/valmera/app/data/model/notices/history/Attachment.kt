/*
 * Maps one attachment for both Gson and Parcel. The @Transient fields hold upload state that Gson
 * neither reads nor writes.
 */
package co.valmera.app.data.model.notices.history

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A file attached to a notice, homework or remark: its server url once uploaded, or the local path
 * it is still to be uploaded from. An id of -1 means the server has not seen it yet. Only the id,
 * url and file name travel in a Parcel.
 */
class Attachment() : Parcelable {
    @Expose @SerializedName("id") var id: Int = -1
    /**
     * Empty until the file is uploaded. The Parcel reader also turns a null string into empty to
     * fit the non-null type.
     */
    @Expose @SerializedName("url") var url: String = ""
    @Expose @SerializedName("fileName") var fileName: String? = null
    @Expose @SerializedName("format") var format: String? = null

    @Transient var localPath: String = ""
    @Transient var pathUri: Uri? = null

    /** 1 uploaded, 2 failed to upload. */
    @Transient var isUploaded: Int = 0

    constructor(parcel: Parcel) : this() {
        // Must read in the same order writeToParcel writes: id, url, fileName. Format and the
        // transient fields come back at their defaults.
        id = parcel.readInt()
        url = parcel.readString() ?: ""
        fileName = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(url)
        parcel.writeString(fileName)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Attachment> {
        override fun createFromParcel(parcel: Parcel) = Attachment(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Attachment>(size)
    }
}
