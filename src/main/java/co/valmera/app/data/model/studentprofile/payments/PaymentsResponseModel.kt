/*
 * Parses instalments nested as data.responseData.instalmentData, each list holding FeeTransaction
 * items. Every level is nullable, so a caller checks data, responseData and instalmentData in
 * turn. A missing list stays null rather than empty.
 */
package co.valmera.app.data.model.studentprofile.payments

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A user's fee instalments, split into due, paid and upcoming. */
class PaymentsResponseModel : BaseResponseModel() {
    @Expose @SerializedName("data") var data: Data? = null

    class Data {
        @Expose @SerializedName("responseData") var responseData: ResponseData? = null

        class ResponseData {
            @Expose @SerializedName("instalmentData") var instalmentData: InstalmentData? = null
        }
    }

    /**
     * Declared beside Data rather than inside ResponseData; Gson maps it by the field's declared
     * type, so the class nesting need not follow the JSON nesting.
     */
    class InstalmentData {
        @Expose @SerializedName("dueInstalments") var dueInstalments: ArrayList<FeeTransaction>? = null
        @Expose @SerializedName("paidInstalments") var paidInstalments: ArrayList<FeeTransaction>? = null
        @Expose @SerializedName("upcomingInstalments") var upcomingInstalments: ArrayList<FeeTransaction>? = null
    }
}
