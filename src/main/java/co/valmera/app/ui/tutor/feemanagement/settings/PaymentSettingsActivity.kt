package co.valmera.app.ui.tutor.feemanagement.settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import co.valmera.app.R
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.databinding.ActivityPaymentSettingsBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.feemanagement.ezcredit.schemes.EzCreditSchemesActivity
import co.valmera.app.ui.tutor.feemanagement.settings.structures.StructuresSettingsActivity
import co.valmera.app.ui.tutor.feemanagement.settings.taxdetails.TaxDetailsActivity
import io.reactivex.disposables.CompositeDisposable

/**
 * The fee settings of the tutor PARAM_CURRENT_TUTOR_ID names: tax details (loaded from the server
 * first), fee-structure templates and EMI schemes.
 */
class PaymentSettingsActivity : BaseActivity() {
    private lateinit var binding: ActivityPaymentSettingsBinding
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPaymentSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.payment_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.tvTaxDetails.setOnClickListener { openTaxDetails() }
        binding.tvFeeStructures.setOnClickListener { startActivity(Intent(this, StructuresSettingsActivity::class.java)) }
        binding.tvEmiSchemes.setOnClickListener { startActivity(Intent(this, EzCreditSchemesActivity::class.java)) }
    }

    private fun openTaxDetails() {
        val tutorId = intent.getIntExtra("PARAM_CURRENT_TUTOR_ID", -1).takeIf { it != -1 }
        disposables.add(
            dataManager.fetchFeeSettings(dataManager.getAccessToken(), tutorId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    startActivity(Intent(this, TaxDetailsActivity::class.java).putExtra("PARAM_FEE_SETTINGS", it.feeSettings))
                }, { onError(RetrofitException.from(it).getErrorMessage()) })
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
