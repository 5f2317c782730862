package co.valmera.app.data.model.batch.list

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** What a batch's co-owners may do: each permission is a FlagValue (1 yes, 0 no). */
class BatchCoownerSettings() : Parcelable {
    @Expose @SerializedName("attendancePermission") var attendancePermission: Int? = null
    @Expose @SerializedName("announcementPermission") var announcementPermission: Int? = null
    @Expose @SerializedName("studentManagementPermission") var studentManagementPermission: Int? = null
    @Expose @SerializedName("testPermission") var testPermission: Int? = null
    @Expose @SerializedName("batchEditPermission") var batchEditPermission: Int? = null
    @Expose @SerializedName("resourceManagementPermission") var resourceManagementPermission: Int? = null
    @Expose @SerializedName("homeworkManagementPermission") var homeworkManagementPermission: Int? = null

    private fun values() = listOf(attendancePermission, announcementPermission, studentManagementPermission,
        testPermission, batchEditPermission, resourceManagementPermission, homeworkManagementPermission)

    constructor(parcel: Parcel) : this() {
        val read = { parcel.readValue(Int::class.java.classLoader) as Int? }
        attendancePermission = read()
        announcementPermission = read()
        studentManagementPermission = read()
        testPermission = read()
        batchEditPermission = read()
        resourceManagementPermission = read()
        homeworkManagementPermission = read()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        values().forEach { parcel.writeValue(it) }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BatchCoownerSettings> {
        override fun createFromParcel(parcel: Parcel) = BatchCoownerSettings(parcel)
        override fun newArray(size: Int) = arrayOfNulls<BatchCoownerSettings>(size)
    }
}
