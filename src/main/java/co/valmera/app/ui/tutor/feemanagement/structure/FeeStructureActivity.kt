package co.valmera.app.ui.tutor.feemanagement.structure

import android.os.Bundle
import android.view.MenuItem
import co.valmera.app.R
import co.valmera.app.data.model.payments.structure.FeeStructure
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.databinding.ActivityFeeStructureBinding
import co.valmera.app.ui.base.BaseActivity
import io.reactivex.disposables.CompositeDisposable

/**
 * Adds a fee-structure template, or edits the one passed as param_fee_structure: its name and
 * amount. Answers RESULT_OK once the server has saved it.
 */
class FeeStructureActivity : BaseActivity() {
    private lateinit var binding: ActivityFeeStructureBinding
    private val disposables = CompositeDisposable()
    private var structure: FeeStructure? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFeeStructureBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.fee_structure)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        structure = intent.getParcelableExtra("param_fee_structure")
        structure?.let {
            binding.etName.setText(it.name)
            binding.etAmount.setText(it.amount.toString())
        }
        binding.btnSave.setOnClickListener { save() }
    }

    private fun save() {
        val amount = binding.etAmount.text.toString().toDoubleOrNull()
        if (binding.etName.text.isNullOrBlank() || amount == null) {
            showSnackbar(getString(R.string.enter_all_compulsory_fields))
            return
        }
        val saved = structure ?: FeeStructure()
        saved.name = binding.etName.text.toString()
        saved.amount = amount
        val token = dataManager.getAccessToken()
        val request = if (saved.id == 0) dataManager.createFeeStructure(token, saved)
        else dataManager.updateFeeStructure(token, saved.id, saved)
        disposables.add(
            request.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    setResult(RESULT_OK)
                    finish()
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
