/*
 * Describes a fee instalment as the server sends it and passes it between screens as a Parcel
 * holding JSON. writeToParcel turns the whole object into one string with a plain Gson instance,
 * and CREATOR parses that string back. Every field, including the nested Student, makes the round
 * trip without hand-written parcel code. Nullable fields stay null when the server leaves them
 * out, and the Int flags default to 0.
 */
package co.valmera.app.data.model.payments.transactions

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One instalment of a student's fee record, paid or not. */
class FeeTransaction : Parcelable {
    @Expose @SerializedName("id") var id: Int = 0
    @Expose @SerializedName("userFeeId") var userFeeId: Int = 0
    @Expose @SerializedName("instalmentNumber") var instalmentNumber: Int = 0
    @Expose @SerializedName("transactionName") var transactionName: String? = null
    /**
     * Paid state as the server's int flag; it is 0 until parsing sets it.
     */
    @Expose @SerializedName("isPaid") var isPaid: Int = 0
    @Expose @SerializedName("isActive") var isActive: Int = 0
    @Expose @SerializedName("ezEMIActive") var ezEMIActive: Int = 0
    @Expose @SerializedName("paymentMode") var paymentMode: String? = null
    @Expose @SerializedName("discountedAmount") var discountedAmount: Double? = null
    @Expose @SerializedName("taxType") var taxType: Int? = null
    @Expose @SerializedName("taxValue") var taxValue: Double? = null
    @Expose @SerializedName("dueDate") var dueDate: String? = null
    @Expose @SerializedName("receiptDate") var receiptDate: String? = null
    @Expose @SerializedName("receiptUrl") var receiptUrl: String? = null
    @Expose @SerializedName("remarks") var remarks: String? = null
    /**
     * Non-null at construction; a fresh Student with id 0 stands until the JSON fills it.
     */
    @Expose @SerializedName("student") var student: Student = Student()
    @Expose @SerializedName("studentName") var studentName: String? = null
    @Expose @SerializedName("amount") var amount: Double = 0.0
    @Expose @SerializedName("paidDate") var paidDate: String? = null

    /**
     * Needs no Parcelable code of its own because it travels inside the parent's JSON string.
     */
    class Student {
        @Expose @SerializedName("id") var id: Int = 0
        @Expose @SerializedName("name") var name: String? = null
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A plain Gson() writes every non-transient field, not only the @Expose ones, so any field
        // added to the class is parcelled as well.
        dest.writeString(Gson().toJson(this))
    }

    companion object CREATOR : Parcelable.Creator<FeeTransaction> {
        /**
         * Has to read the single string written by writeToParcel; the two sides stay in step only
         * while each side handles exactly one string.
         */
        override fun createFromParcel(source: Parcel): FeeTransaction = Gson().fromJson(source.readString(), FeeTransaction::class.java)
        override fun newArray(size: Int): Array<FeeTransaction?> = arrayOfNulls(size)
    }
}
