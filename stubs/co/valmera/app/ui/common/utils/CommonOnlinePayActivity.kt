// Stand-in for the payment gateway's checkout screen (billing): it takes no payment. It answers
// unpaid (a result without PARAM_RAZORPAY_ID) unless a test has set answerPaid.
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
        val result = Intent()
            .putExtra("PARAM_AMOUNT", intent.getLongExtra("PARAM_AMOUNT", 0))
            .putExtra("PARAM_ID", intent.getStringExtra("PARAM_ID"))
        if (answerPaid) result.putExtra("PARAM_RAZORPAY_ID", "pay_standin_" + System.currentTimeMillis())
        setResult(RESULT_OK, result)
        finish()
    }
}
