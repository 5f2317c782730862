/*
 * Items come from Gson or a Parcel: writeToParcel writes the three strings, then six nullable
 * numbers through writeValue, and the Parcel constructor reads them back in that same order.
 */
package co.valmera.app.data.model.freeresources

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A free test or test folder as the test lists show it; a test carries its schedule and attempt limit (-1 for unlimited). */
class TestFolderListItem() : Parcelable {
    @Expose @SerializedName("id") var id: String? = null
    @Expose @SerializedName("name") var name: String? = null
    /** "folder" or "test". */
    @Expose @SerializedName("type") var type: String? = null
    @Expose @SerializedName("typeOfTest") var typeOfTest: Int? = null
    /**
     * Nullable, so an absent limit stays distinct from -1.
     */
    @Expose @SerializedName("noOfAttempts") var noOfAttempts: Int? = null
    /** Start and end of the test's window, in epoch milliseconds. */
    @Expose @SerializedName("epochStartTime") var epochStartTime: Long? = null
    @Expose @SerializedName("epochEndTime") var epochEndTime: Long? = null
    @Expose @SerializedName("folderCount") var folderCount: Int? = null
    @Expose @SerializedName("testCount") var testCount: Int? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        name = parcel.readString()
        type = parcel.readString()
        // readValue restores the type that writeValue tagged, so a null number comes back as null
        // instead of 0.
        typeOfTest = parcel.readValue(Int::class.java.classLoader) as Int?
        noOfAttempts = parcel.readValue(Int::class.java.classLoader) as Int?
        epochStartTime = parcel.readValue(Long::class.java.classLoader) as Long?
        epochEndTime = parcel.readValue(Long::class.java.classLoader) as Long?
        folderCount = parcel.readValue(Int::class.java.classLoader) as Int?
        testCount = parcel.readValue(Int::class.java.classLoader) as Int?
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(type)
        // The list order is the read order in the constructor; swapping two entries would put one
        // field's value into another.
        listOf(typeOfTest, noOfAttempts, epochStartTime, epochEndTime, folderCount, testCount).forEach { parcel.writeValue(it) }
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents() = 0

    /**
     * Named CREATOR so the Parcelable framework can find it.
     */
    companion object CREATOR : Parcelable.Creator<TestFolderListItem> {
        override fun createFromParcel(parcel: Parcel) = TestFolderListItem(parcel)
        override fun newArray(size: Int) = arrayOfNulls<TestFolderListItem>(size)
    }
}
