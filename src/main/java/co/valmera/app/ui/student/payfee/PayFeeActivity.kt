/*
 * Shows, under a toolbar whose up arrow closes the screen, the currency-formatted total of the fee
 * transactions passed in the launching intent.
 */
package co.valmera.app.ui.student.payfee

import android.os.Bundle
import android.view.MenuItem
import co.valmera.app.R
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.databinding.ActivityPayFeeBinding
import co.valmera.app.ui.base.BaseActivity
import utils.ShareHelper

/** The fees picked to pay (PARAM_TRANSACTIONS) and their total. */
class PayFeeActivity : BaseActivity() {
    private lateinit var binding: ActivityPayFeeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPayFeeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.pay)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing extra gives an empty list and so a zero sum. For amounts 500 and 250 the sum
        // 750 is turned into a string with toString before formatCurrency formats it.
        val transactions = intent.getParcelableArrayListExtra<FeeTransaction>("PARAM_TRANSACTIONS") ?: ArrayList()
        binding.tvTotal.text = ShareHelper.getInstance().formatCurrency(transactions.sumOf { it.amount }.toString())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes this activity instead of navigating to a parent screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
