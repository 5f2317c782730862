/*
 * Builds the intent that opens the online payment screen, with the amount and order id as extras.
 * Also declares the callbacks a payment status sheet uses.
 */
package utils

import android.content.Context
import android.content.Intent
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity

/** The payment screen for an order, and what a payment status sheet reports back. */
object PaymentIntents {

    /** Pays the order (amount in paise) online; the result carries the order id as PARAM_ID. */
    @JvmStatic
    fun createPaymentIntent(context: Context, orderId: String, amount: Long): Intent =
        Intent(context, CommonOnlinePayActivity::class.java)
            .putExtra("PARAM_AMOUNT", amount)
            .putExtra("PARAM_ID", orderId)

    /**
     * Retry, success and close are the three outcomes a status sheet reports.
     */
    interface StatusListener {
        fun onRetry()
        fun onSuccess()
        fun onClose()
    }
}
