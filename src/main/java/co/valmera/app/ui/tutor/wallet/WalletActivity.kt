/*
 * Shows the wallet balance and lets the user top it up. onCreate injects the view model and
 * fetches the balance; a successful load runs bindBalance, which stores the credits and wires the
 * amount field and buttons. Add money asks PaymentViewModel for a cart, and a successful cart
 * launches the payment intent. An OK result with an order id starts an order status check, shown
 * with a full-screen progress layout that also blocks back, and its outcome opens a status sheet.
 * The sheet's callbacks retry the payment, refetch the balance on success, or show a warning on
 * close.
 */
package co.valmera.app.ui.tutor.wallet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.wallet.WalletBalanceModel
import co.valmera.app.ui.base.BaseActivity
import d9.ResourceStatus.ERROR
import d9.ResourceStatus.LOADING
import d9.ResourceStatus.SUCCESS
import java.util.Locale
import javax.inject.Inject
import jc.ViewUtils
import wallet.PaymentStatusBottomSheet
import wallet.PaymentViewModel
import co.valmera.app.databinding.ActivityWalletBinding
import utils.AppConstants
import utils.PaymentIntents
import utils.ShareHelper

class WalletActivity : BaseActivity() {

    /**
     * Filled by appComponent.inject and then replaced in initViewModel by the ViewModelProvider
     * instance, which is the one observed and called.
     */
    @Inject
    lateinit var viewModel: PaymentViewModel

    lateinit var binding: ActivityWalletBinding
    /**
     * Latest balance from bindBalance, sent with every addMoneyAndPay call; it stays 0.0 until a
     * balance load succeeds.
     */
    private var availableCredits = 0.0

    /**
     * Kept so showPaymentStatus can close the previous sheet before opening another.
     */
    private var paymentStatusSheet: PaymentStatusBottomSheet? = null

    /**
     * Registered as a field, during construction, because launchers must be registered before the
     * activity starts. An OK result without PARAM_ID shows an error toast; any other result code
     * shows the failure status without checking the order.
     */
    private val activityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.getStringExtra("PARAM_ID")?.let {
                    viewModel.checkOrderStatus(it)
                } ?: showToastRes(R.string.error_occured)
            } else {
                showPaymentStatus(AppConstants.PaymentStatus.FAILURE.value)
            }
        }

    private fun formatAmount(amount: Double): String {
        // Locale.US keeps a dot as the decimal mark so getAmount can parse the text back; 1100.0
        // gives "1100" and 1050.5 gives "1050.50".
        return if (amount % 1.0 == 0.0) {
            amount.toInt().toString()       // "100"
        } else {
            String.format(Locale.US, "%.2f", amount)   // "50.25"
        }
    }

    private fun showMain() {
        ViewUtils.hide(binding.llProgress.paymentProgressLayout)
        ViewUtils.show(binding.llMain)
    }

    /* -------------------- Observers -------------------- */
    private fun observeViewModel() {

        // Balance loads use the progress dialog; on ERROR nothing is bound, so bindBalance and the
        // button wiring wait for a later success.
        viewModel.getWalletBalanceLiveData().observe(this, Observer {
            when (it.status) {
                SUCCESS -> {
                    dismissProgressDialog()
                    it.data?.let(::bindBalance)
                }
                ERROR -> dismissProgressDialog()
                LOADING -> showProgressDialog()
                else -> {}
            }
        })

        viewModel.getPaymentCartLiveData().observe(this, Observer {
            when (it.status) {
                SUCCESS -> {
                    dismissProgressDialog()
                    // The cart data is destructured into order id and amount, which go straight
                    // into the payment intent.
                    it.data?.let { (orderId, amount) ->
                        activityLauncher.launch(
                            PaymentIntents.createPaymentIntent(
                                this@WalletActivity,
                                orderId,
                                amount
                            )
                        )
                    }
                }

                ERROR-> dismissProgressDialog()
                LOADING-> showProgressDialog()
                else -> {}
            }
        })

        // Order status uses the full-screen progress layout, not the dialog; both SUCCESS and
        // ERROR restore the main layout, and a SUCCESS with no status opens no sheet.
        viewModel.getOrderStatusLiveData().observe(this, Observer {
            when (it.status) {
                SUCCESS -> {
                    showMain()
                    it.data?.status?.let(::showPaymentStatus)
                }

                ERROR -> {
                    showMain()
                    showPaymentStatus(AppConstants.PaymentStatus.FAILURE.value)
                }

                LOADING-> showProgress()
                else -> {}
            }
        })

        viewModel.getProgressLiveData().observe(this, Observer { progress ->
            binding.llProgress.pbPayment.setProgress(progress)
        })
    }

    /* -------------------- Init -------------------- */

    private fun initViewModel() {
        appComponent.inject(this)
        viewModel = ViewModelProvider(this, vmFactory)
            .get(PaymentViewModel::class.java)
    }

    private fun addAmountWatcher() = with(binding.etAmount) {
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.toString()?.let { text ->
                    // Keep at most two digits after the decimal point
                    if (text.contains(".") && text.substringAfter(".").length > 2) {
                        // Cuts the text to two decimals, so "12.345" becomes "12.34"; setText
                        // re-enters this watcher, which then finds two decimals and stops.
                        binding.etAmount.setText(text.substring(0, text.indexOf(".") + 3))
                    }
                    // Keeps the cursor at the end after any edit, including the truncation above.
                    binding.etAmount.setSelection(binding.etAmount.text.length)
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

        })
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(co.valmera.app.R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.let {
            it.title = getString(R.string.wallet)
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun getAmount(): Double {
        // Blank or unparsable text, such as "." alone, counts as 0.0.
        return if (!binding.etAmount.text.isNullOrBlank()) binding.etAmount.text.trim()
            .toString().toDoubleOrNull() ?: 0.0 else 0.0
    }

    /* -------------------- UI Binding -------------------- */

    private fun bindBalance(data: WalletBalanceModel) {
        // Runs on every balance success, including the refetch after a successful payment, so the
        // listeners below are set again each time.
        addAmountWatcher()
        binding.btnHistory.setOnClickListener {
            startActivity(Intent(this, TransactionsHistoryActivity::class.java))
        }
        binding.tvWallet.text = ShareHelper.getInstance()
            .formatCurrency(data.availableCredits.toString())

        availableCredits = data.availableCredits

        binding.addMoney.setOnClickListener {
            viewModel.addMoneyAndPay(
                availableCredits,
                getAmount()
            )
        }

        binding.clearAll.setOnClickListener {
            binding.etAmount.setText("")
        }

        // Each button adds its value to the current amount; "250" and plus100 give "1250".
        binding.plus100.setOnClickListener { addAmount(1000) }
        binding.plus500.setOnClickListener { addAmount(5000) }
        binding.plus1000.setOnClickListener { addAmount(10000) }
    }

    private fun showProgress() {
        ViewUtils.show(binding.llProgress.paymentProgressLayout)
        ViewUtils.hide(binding.llMain)
    }

    private fun showPaymentStatus(status: String) {
        // Dismissing first keeps at most one status sheet from this method open.
        paymentStatusSheet?.dismiss()

        val listener = object : PaymentIntents.StatusListener {
            // Retry reads the amount field again, so an edit made since the first try changes what
            // is paid.
            override fun onRetry() {
                viewModel.addMoneyAndPay(
                    availableCredits,
                    getAmount()
                )
            }

            override fun onClose() {
                ViewUtils.show(binding.llWarning)
            }

            override fun onSuccess() {
                viewModel.fetchWalletBalance()
            }
        }

        paymentStatusSheet = PaymentStatusBottomSheet(status, listener).apply {
            show(
                supportFragmentManager,
                "PaymentStatusBottomSheet"
            )
        }
    }

    private fun addAmount(value: Int) {
        // An empty field counts as 0, so the first tap gives the button's value alone.
        val newAmount = (getAmount() + value)
        binding.etAmount.setText(formatAmount(newAmount))
    }

    /* -------------------- Lifecycle -------------------- */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityWalletBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // initViewModel must come before observeViewModel, which reads the lateinit viewModel.
        initViewModel()
        observeViewModel()
        setupToolbar()

        viewModel.fetchWalletBalance()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)

    override fun onBackPressed() {
        // Back is ignored while an order status check shows the progress layout; the toolbar up
        // button still finishes the activity.
        if (binding.llProgress.paymentProgressLayout.visibility ==
            View.VISIBLE
        ) return

        super.onBackPressed()
    }
}
