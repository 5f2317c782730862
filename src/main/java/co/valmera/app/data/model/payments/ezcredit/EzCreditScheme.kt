/*
 * Maps EMI schemes with Gson. The nested Response wraps the list in the shared response base, and
 * the numeric fields default to zero when absent.
 */
package co.valmera.app.data.model.payments.ezcredit

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** An EMI scheme a student can pay fees by: its name, number of months and interest rate. */
class EzCreditScheme {
    @Expose @SerializedName("id") var id: Int = 0
    @Expose @SerializedName("name") var name: String? = null
    @Expose @SerializedName("tenure") var tenure: Int = 0
    @Expose @SerializedName("interestRate") var interestRate: Float = 0f

    /** The EMI schemes on offer. */
    class Response : BaseResponseModel() {
        /**
         * Starts as an empty list, which Gson keeps when the key is absent.
         */
        @Expose @SerializedName("schemes") var schemes: ArrayList<EzCreditScheme> = ArrayList()
    }
}
