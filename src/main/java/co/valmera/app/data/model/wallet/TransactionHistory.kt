/*
 * Maps one row of the fetchWalletTransactions list, and every field is nullable. @Expose only
 * matters when the Gson instance excludes unexposed fields. amount is a nullable Double, unlike
 * the Long paise amount of PaymentOrderModel.
 */
package co.valmera.app.data.model.wallet

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One wallet transaction; type is "credit" or "debit". */
class TransactionHistory {
    @Expose @SerializedName("transactionId") var transactionId: String? = null
    @Expose @SerializedName("sourceValue") var sourceValue: String? = null
    @Expose @SerializedName("description") var description: String? = null
    @Expose @SerializedName("amount") var amount: Double? = null
    @Expose @SerializedName("receiptUrl") var receiptUrl: String? = null
    @Expose @SerializedName("icon") var icon: String? = null
    @Expose @SerializedName("type") var type: String? = null
}
