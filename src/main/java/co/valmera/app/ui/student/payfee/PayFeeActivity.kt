package co.valmera.app.ui.student.payfee

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.R
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import mj.StringUtils2
import utils.ShareHelper

/** The instalments a student is about to pay (PARAM_TRANSACTIONS) and their total. */
class PayFeeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val transactions = intent.getParcelableArrayListExtra<FeeTransaction>("PARAM_TRANSACTIONS").orEmpty()
        val total = transactions.sumOf { StringUtils2.calculateAmountWithTax(it.discountedAmount, it.taxType, it.taxValue) }
        setContentView(TextView(this).apply {
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            text = transactions.joinToString("\n", postfix = "\n") { it.transactionName.orEmpty() } +
                    getString(R.string.total_amount_x, ShareHelper.getInstance().formatAmount(total.toString()))
        })
    }
}
