/*
 * Holds a test's id and name plus the choices made while assigning it, and carries them between
 * screens in a Parcel. The Parcel constructor reads every field in exactly the order writeToParcel
 * writes it, so a new field must go in at the same place on both sides. Nullable Ints use
 * writeValue and readValue, which keep null, while the plain Int, Long and Boolean fields use
 * fixed-size writes. The initial values stand until something is set: ids at -1, the optional
 * choices null, one attempt and no SMS.
 */
package co.valmera.app.data.model.base

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A test as the screens hand it on: its id and name, and, while a tutor assigns it, the batch,
 * subject, chapter, kind, times and messages chosen so far.
 */
class TestBaseModel() : Parcelable {
    /**
     * Starts at -1 until Gson or the Parcel sets it; userId starts the same way.
     */
    @Expose @SerializedName("testId") var testId: Int = -1
    @Expose @SerializedName("testName") var testName: String? = null

    // ---- assign test ----
    @Expose @SerializedName("userId") var userId: Int = -1
    @Expose @SerializedName("tutorName") var tutorName: String? = null
    @Expose @SerializedName("batchId") var batchId: Int? = null
    @Expose @SerializedName("batchCode") var batchCode: String? = null
    @Expose @SerializedName("batchName") var batchName: String? = null
    @Expose @SerializedName("subjectId") var subjectId: Int? = null
    @Expose @SerializedName("subjectName") var subjectName: String? = null
    @Expose @SerializedName("chapterId") var chapterId: Int? = null
    @Expose @SerializedName("chapterName") var chapterName: String? = null
    /** Offline, online or practice (AppConstants.TestCategory). */
    @Expose @SerializedName("testType") var testType: Int? = null
    /** For online tests, where the test comes from (AppConstants.OnlineTestType). */
    @Expose @SerializedName("onlineTestType") var onlineTestType: Int? = null
    @Expose @SerializedName("cmsTestId") var cmsTestId: String? = null
    @Expose @SerializedName("startTime") var startTime: String? = null
    @Expose @SerializedName("endTime") var endTime: String? = null
    @Expose @SerializedName("resultTime") var resultTime: String? = null
    @Expose @SerializedName("resultCheck") var resultCheck: Int? = null
    /**
     * Starts at 1, so an answer without the key leaves it at 1 rather than 0.
     */
    @Expose @SerializedName("numberOfAttempts") var numberOfAttempts: Long = 1
    /**
     * Kept as a Boolean while resultSMS is an Int; in the Parcel the first goes as one byte and
     * the second as four.
     */
    @Expose @SerializedName("sendSMS") var sendSMS: Boolean = false
    @Expose @SerializedName("resultSMS") var resultSMS: Int = 0

    constructor(parcel: Parcel) : this() {
        testId = parcel.readInt()
        testName = parcel.readString()
        userId = parcel.readInt()
        tutorName = parcel.readString()
        // readValue with Int's class loader returns the boxed value or null, matching writeValue;
        // a plain readInt here would misread the stream.
        batchId = parcel.readValue(Int::class.java.classLoader) as Int?
        batchCode = parcel.readString()
        batchName = parcel.readString()
        subjectId = parcel.readValue(Int::class.java.classLoader) as Int?
        subjectName = parcel.readString()
        chapterId = parcel.readValue(Int::class.java.classLoader) as Int?
        chapterName = parcel.readString()
        testType = parcel.readValue(Int::class.java.classLoader) as Int?
        onlineTestType = parcel.readValue(Int::class.java.classLoader) as Int?
        cmsTestId = parcel.readString()
        startTime = parcel.readString()
        endTime = parcel.readString()
        resultTime = parcel.readString()
        resultCheck = parcel.readValue(Int::class.java.classLoader) as Int?
        numberOfAttempts = parcel.readLong()
        // Any byte but 1 reads as false, matching the 1 or 0 written for it.
        sendSMS = parcel.readByte() == 1.toByte()
        resultSMS = parcel.readInt()
    }

    /**
     * This order is what the Parcel constructor relies on; swapping startTime and endTime on one
     * side only, for instance, would swap the two times after a round trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(testId)
        dest.writeString(testName)
        dest.writeInt(userId)
        dest.writeString(tutorName)
        dest.writeValue(batchId)
        dest.writeString(batchCode)
        dest.writeString(batchName)
        dest.writeValue(subjectId)
        dest.writeString(subjectName)
        dest.writeValue(chapterId)
        dest.writeString(chapterName)
        dest.writeValue(testType)
        dest.writeValue(onlineTestType)
        dest.writeString(cmsTestId)
        dest.writeString(startTime)
        dest.writeString(endTime)
        dest.writeString(resultTime)
        dest.writeValue(resultCheck)
        dest.writeLong(numberOfAttempts)
        dest.writeByte(if (sendSMS) 1 else 0)
        dest.writeInt(resultSMS)
    }

    override fun describeContents() = 0

    /**
     * Naming the companion CREATOR gives TestBaseModel the static CREATOR field Android needs to
     * rebuild it from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<TestBaseModel> {
        override fun createFromParcel(parcel: Parcel) = TestBaseModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<TestBaseModel>(size)
    }
}
