/*
 * Holds a batch's seven co-owner permissions as Gson reads them and carries them between screens
 * in a Parcel. values() lists the fields in a fixed order that writeToParcel writes out, and the
 * Parcel constructor reads them back one by one in that same order. A new permission therefore
 * goes into the field list, into values() and into the constructor, all at the same place.
 */
package co.valmera.app.data.model.batch.list

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** What a batch's co-owners may do: each permission is a FlagValue (1 yes, 0 no). */
class BatchCoownerSettings() : Parcelable {
    /**
     * Starts at 0 but is nullable, so a JSON null can still set it to null, and the Parcel keeps
     * that null.
     */
    @Expose @SerializedName("attendancePermission") var attendancePermission: Int? = 0
    @Expose @SerializedName("announcementPermission") var announcementPermission: Int? = 0
    @Expose @SerializedName("studentManagementPermission") var studentManagementPermission: Int? = 0
    @Expose @SerializedName("testPermission") var testPermission: Int? = 0
    @Expose @SerializedName("batchEditPermission") var batchEditPermission: Int? = 0
    @Expose @SerializedName("resourceManagementPermission") var resourceManagementPermission: Int? = 0
    @Expose @SerializedName("homeworkManagementPermission") var homeworkManagementPermission: Int? = 0

    /**
     * This order is the Parcel layout: the constructor reads attendance first and homework last.
     * Swapping two entries here alone would, after a round trip, put for instance the test value
     * into the attendance field.
     */
    private fun values() = listOf(attendancePermission, announcementPermission, studentManagementPermission,
        testPermission, batchEditPermission, resourceManagementPermission, homeworkManagementPermission)

    constructor(parcel: Parcel) : this() {
        // Each call reads the next value, boxed or null, so the order of the calls below matters.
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
        // writeValue tags each value with its type, so null and 0 stay distinct after the trip.
        values().forEach { parcel.writeValue(it) }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BatchCoownerSettings> {
        override fun createFromParcel(parcel: Parcel) = BatchCoownerSettings(parcel)
        override fun newArray(size: Int) = arrayOfNulls<BatchCoownerSettings>(size)
    }
}
