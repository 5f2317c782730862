// Stand-in for the payment gateway's checkout screen (billing): it takes no payment. It answers
// unpaid (RESULT_OK with no result intent, which every caller reads as not paid) unless a test has
// set answerPaid.
package co.valmera.app.ui.common.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class CommonOnlinePayActivity : Activity() {

    companion object {
        /** Set only by a test's own call: the next checkouts answer paid with a payment id. */
        @JvmStatic
        var answerPaid = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (answerPaid) {
            setResult(RESULT_OK, Intent()
                .putExtra("PARAM_AMOUNT", intent.getLongExtra("PARAM_AMOUNT", 0))
                .putExtra("PARAM_ID", intent.getStringExtra("PARAM_ID"))
                .putExtra("PARAM_RAZORPAY_ID", "pay_standin_" + System.currentTimeMillis()))
        } else {
            setResult(RESULT_OK)
        }
        finish()
    }
}
