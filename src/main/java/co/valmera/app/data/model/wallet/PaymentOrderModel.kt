/*
 * Maps the order that createWalletOrder opens and fetchOrderStatus reports on, with orderId
 * linking the two calls. A ₹500 top-up has an amount of 50000, and amount stays 0 when absent.
 */
package co.valmera.app.data.model.wallet

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A payment order for a wallet top-up: its id, amount in paise and status. */
class PaymentOrderModel {
    @Expose @SerializedName("orderId") var orderId: String? = null
    @Expose @SerializedName("amount") var amount: Long = 0
    @Expose @SerializedName("status") var status: String? = null
}
