package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A test as the screens hand it on: its id and name. */
class TestBaseModel() : Parcelable {
    @Expose @SerializedName("testId") var testId: Int = -1
    @Expose @SerializedName("testName") var testName: String? = null

    constructor(parcel: Parcel) : this() {
        testId = parcel.readInt()
        testName = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(testId)
        dest.writeString(testName)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<TestBaseModel> {
        override fun createFromParcel(parcel: Parcel) = TestBaseModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<TestBaseModel>(size)
    }
}
