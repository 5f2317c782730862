/*
 * Lets a user buy SMS, email or live-hour credits and pay for them. Up to three tab descriptions
 * come from the launching intent, per-type pricing is fetched through CommonRechargeViewModel, and
 * base price, tax and total are recomputed each time the count field changes. The recharge button
 * either opens an online payment activity, whose result triggers viewModel.recharge, or, when a
 * wallet is enabled and has a positive balance, opens a sheet offering wallet payment or
 * add-money-and-pay through PaymentViewModel. The count text field is the shared state that
 * currentAmount() parses, while the view model holds the selected type, recharge count and
 * computed total.
 */
package co.valmera.app.ui.tutor.commonrecharge

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.credit.HeaderData
import co.valmera.app.data.model.credit.RechargeHeaderData
import co.valmera.app.data.model.liveClasses.FetchLiveStreamData
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.data.model.tabs.StudyMaterialTabModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import d9.ResourceStatus
import co.valmera.app.databinding.ActivityCommonRechargeBinding
import co.valmera.app.databinding.PaymentStatusSheetBinding
import extensions.hide
import extensions.highlightWord
import extensions.isGreaterThan
import extensions.isTrue
import extensions.isValid
import extensions.show
import jc.toVisibility
import java.util.Locale
import recharge.CommonRechargeViewModel
import utils.AppConstants
import mj.DeeplinkHandler
import utils.PaymentIntents
import utils.ShareHelper
import wallet.PaymentStatusBottomSheet
import wallet.PaymentViewModel

/**
 * Screen flow for a credit recharge. onCreate registers every observer before any fetch is
 * started, so the result of each request reaches a handler that already exists.
 */
class CommonRechargeActivity : BaseActivity() {

    companion object

    private lateinit var binding: ActivityCommonRechargeBinding
    private lateinit var viewModel: CommonRechargeViewModel
    /**
     * Stays 0.0 until a wallet balance fetch succeeds, so the wallet payment sheet is skipped
     * until a positive balance has arrived.
     */
    private var walletBalance = 0.0
    /**
     * Created on first access, which happens when the wallet flag is on, when the wallet sheet is
     * used or when a payment result comes back.
     */
    private val paymentViewModel by lazy {
        ViewModelProvider(this, vmFactory)[PaymentViewModel::class.java]
    }
    /**
     * Kept so that a new status sheet can dismiss the previous one, leaving at most one on screen.
     */
    private var paymentStatusSheet: PaymentStatusBottomSheet? = null

    /**
     * Back is ignored while the payment progress layout is visible, meaning between an
     * order-status LOADING and its result.
     */
    override fun onBackPressed() {
        if (binding.llProgress.paymentProgressLayout.visibility != View.VISIBLE) {
            super.onBackPressed()
        }
    }

    /**
     * Runs in order: help-and-support redirect, then permission check, then observer registration,
     * then tab setup that starts the network fetches.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCommonRechargeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, vmFactory)[CommonRechargeViewModel::class.java]
        // In this mode the screen never shows; the deeplink opens only if the org details carry
        // one, and the activity finishes either way.
        if (viewModel.shouldOpenHelpAndSupport()) {
            viewModel.getOrgDetails()?.helpAndSupport?.deeplink?.let { deeplinkModel ->
                DeeplinkHandler.launchDeeplink(this, deeplinkModel, viewModel.getCurrentUser().type)
            }
            finish()
            // Returning here keeps observers and fetches from being set up on an activity that is
            // finishing.
            return
        }
        if (viewModel.hasRechargePermission()) {
            // Must run before setupToolbarAndTabs, which starts the header, wallet and type-detail
            // fetches these observers handle.
            observeViewModel()
            readTabDetails()
            setupToolbarAndTabs()
        } else {
            showToast(getString(R.string.no_permission))
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow goes through the back dispatcher, so it behaves like system
            // back; handled items return true.
            android.R.id.home -> onBackPressedDispatcher.onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * Gson returns null for a missing JSON extra, so an absent tab stays null and its view is
     * hidden later in setupToolbarAndTabs.
     */
    private fun readTabDetails() {
        intent?.let {
            viewModel.setTabOneDetails(
                Gson().fromJson(
                    it.getStringExtra("PARAM_TAB_ONE_DETAILS"),
                    StudyMaterialTabModel::class.java
                )
            )
            viewModel.setTabTwoDetails(
                Gson().fromJson(
                    it.getStringExtra("PARAM_TAB_TWO_DETAILS"),
                    StudyMaterialTabModel::class.java
                )
            )
            viewModel.setTabThreeDetails(
                Gson().fromJson(
                    it.getStringExtra("PARAM_TAB_THREE_DETAILS"),
                    StudyMaterialTabModel::class.java
                )
            )
            val tabType = it.getStringExtra("PARAM_TYPE_PRE_SELECTED")
            // The view model's pre-selected type is overridden only when the extra is valid;
            // either way the selected type starts equal to it.
            if (tabType.isValid()) {
                viewModel.setPreSelectedType(tabType.toString())
            }
            viewModel.setSelectedType(viewModel.getPreSelectedType())
        }
    }

    /**
     * Result of the online payment screen. Results other than RESULT_OK are ignored without any
     * message.
     */
    private var razorpayLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                viewModel.setRazorpayId(result.data?.getStringExtra("PARAM_RAZORPAY_ID"))
                // The recharge call runs only when the payment screen returned an id; the recharge
                // count prefers its PARAM_ID and falls back to the current count field.
                if (viewModel.getRazorpayId() != null) {
                    val rechargeId =
                        result.data?.getStringExtra("PARAM_ID")
                            ?.toLongOrNull() ?: currentAmount()
                    viewModel.setRechargeCount(rechargeId)
                    // The total is replaced with the returned PARAM_AMOUNT, or 0 when that extra
                    // is absent, before the recharge request is sent.
                    viewModel.setTotalAmount(result.data?.getLongExtra("PARAM_AMOUNT", 0L) ?: 0L)
                    viewModel.recharge(viewModel.getSelectedType())
                } else {
                    showToastRes(R.string.error_occured)
                }
            }
        }

    /**
     * Result of the add-money payment intent. RESULT_OK with an order id starts an order-status
     * check; any other result code shows the failure sheet.
     */
    private val intentLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.getStringExtra("PARAM_ID")?.let { orderId ->
                    paymentViewModel.checkOrderStatus(orderId)
                } ?: showToastRes(R.string.error_occured)
            } else {
                showPaymentStatus(AppConstants.PaymentStatus.FAILURE.value)
            }
        }

    /**
     * A zero total skips payment and requests the recharge directly. Otherwise the amount is sent
     * multiplied by 100, so a total of 250 goes out as 25000, and the result arrives in
     * razorpayLauncher.
     */
    private fun moveToOnlinePayActivity(amount: Long, id: Long?, tabType: String?) {
        // Records the count as the recharge count before either path, so the direct recharge and
        // the later payment result both see it.
        setAmountFromId(id)

        if (amount == 0L) {
            viewModel.recharge(tabType)
        } else {
            val intent = Intent(this, CommonOnlinePayActivity::class.java).apply {
                putExtra("PARAM_AMOUNT", amount * 100)
                putExtra("PARAM_ID", id.toString())
                putExtra("PARAM_ID_LABEL", tabType)
            }
            razorpayLauncher.launch(intent)
        }
    }

    /**
     * Called by the three detail observers with exactly one of smsData or liveData set. It resets
     * totals, rebinds the buttons with the new data captured, fills labels and recomputes the
     * summary.
     */
    @SuppressLint("SetTextI18n")
    private fun setupTabDetails(
        tabType: String?,
        smsData: SmsDetailsModel.SmsDetailsData?,
        liveData: FetchLiveStreamData?
    ) {
        resetSummary()
        setupSmsLiveButtons(tabType, liveData, smsData)
        smsData?.let { data ->
            binding.tvAddFirst.text = String.format("+ %d", data.minimumSMS)
            binding.tvAddSecond.text = String.format("+ %d", data.minimumSMS * 2)
            binding.tvAddThird.text = String.format("+ %d", data.minimumSMS * 5)
            binding.tvDescription.text = data.text
            binding.etCount.text = null
            binding.btnRecharge.text = getString(R.string.recharge)
            // A null tax counts as 0, so the GST row is hidden unless the tax is positive.
            if ((data.tax ?: 0f) > 0) {
                binding.llGst.visibility = View.VISIBLE
                binding.tvGstPercent.text = getString(R.string.gst_percent, data.tax)
            } else {
                binding.llGst.visibility = View.GONE
            }
            updateSmsSummary(smsData)
        }

        liveData?.let { live ->
            binding.tvAddFirst.text = String.format("+ %d", live.minimumLive)
            // Live labels use 1, 2 and 4 times minimumLive, and a null minimum prints 0.
            binding.tvAddSecond.text = String.format("+ %d", live.minimumLive?.times(2) ?: 0L)
            binding.tvAddThird.text = String.format("+ %d", live.minimumLive?.times(4) ?: 0L)
            binding.tvDescription.text = live.text
            binding.etCount.text = null
            // When live tax is null, the GST row keeps whatever visibility the previous tab left.
            live.tax?.let { tax ->
                binding.llGst.visibility = (tax > 0).toVisibility()
                if (tax > 0) {
                    binding.tvGstPercent.text = getString(R.string.gst_percent, tax.toFloat())
                }
            }
            updateLiveSummary(liveData)
        }

        // Types other than these three leave the total label unchanged.
        when (tabType) {
            "sms" -> binding.tvTotalLabel.text = getString(R.string.total_sms)
            "email" -> binding.tvTotalLabel.text = getString(R.string.total_email)
            "live" -> binding.tvTotalLabel.text = getString(R.string.total_duration_in_hrs)
        }
    }

    /**
     * Zeroing the view model total means a proceed before any recalculation sees 0, not the
     * previous tab's amount.
     */
    private fun resetSummary() {
        binding.etCount.text = ""
        binding.tvTotalCount.text = "0"
        binding.tvTotalAmount.text = "0"
        binding.tvBasePrice.text = "0"
        binding.tvGstAmount.text = "0"
        viewModel.setTotalAmount(0)
    }

    private fun setupToolbarAndTabs() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.recharge))
        setupPaymentMethodClicks()

        // Defaults apply only when no tab extra was supplied at all; if any one was supplied, the
        // missing ones stay null and their views are hidden.
        if (viewModel.getTabOneDetails() == null && viewModel.getTabTwoDetails() == null && viewModel.getTabThreeDetails() == null) {
            viewModel.setTabOneDetails(StudyMaterialTabModel("sms", getString(R.string.sms)))
            viewModel.setTabTwoDetails(StudyMaterialTabModel("email", getString(R.string.text_email)))
            viewModel.setTabThreeDetails(StudyMaterialTabModel("live", getString(R.string.live_hours)))
        }
        binding.llPrimaryTab.visibility = (viewModel.getTabOneDetails() != null).toVisibility()
        binding.llSecondaryTab.visibility = (viewModel.getTabTwoDetails() != null).toVisibility()
        binding.llLastTab.visibility = (viewModel.getTabThreeDetails() != null).toVisibility()
        // Header counts and type details are requested here, and the observers from onCreate fill
        // the tab labels and summary.
        viewModel.fetchRechargeHeader()
        // The wallet balance is observed and fetched only when the org enables the wallet, so
        // walletBalance stays 0.0 otherwise.
        if (viewModel.getOrgDetails()?.isWalletEnabled.isTrue()) {
            observeWalletData()
            paymentViewModel.fetchWalletBalance()
        }
        viewModel.fetchTypeDetails(viewModel.getPreSelectedType())
        binding.tvPrimaryTabName.text = viewModel.getTabOneDetails()?.tabName
        binding.tvSecondaryTabName.text = viewModel.getTabTwoDetails()?.tabName
        binding.tvLastTabName.text = viewModel.getTabThreeDetails()?.tabName
        // The primary tab starts highlighted; selectTab moves the highlight on later clicks.
        binding.llPrimaryTab.background = ContextCompat.getDrawable(
            this,
            R.drawable.shape_rectangle_filled_white_outline_primary_r8
        )
    }


    /**
     * The clear button uses the tabType captured at setup, while the add buttons read the selected
     * type at click time. Any type other than live, email included, takes the smsData branch.
     */
    private fun setupSmsLiveButtons(
        tabType: String?,
        liveData: FetchLiveStreamData?,
        smsData: SmsDetailsModel.SmsDetailsData?
    ) {
        binding.tvClear.setOnClickListener {
            binding.etCount.text = ""
            when (tabType) {
                "live" -> updateLiveSummary(liveData)
                else -> {
                    updateSmsSummary(smsData)
                }
            }
        }

        // Set click listeners for increment buttons
        binding.tvAddFirst.setOnClickListener {
            when (viewModel.getSelectedType()) {
                "live" -> {
                    // The increment is added to the current count, not set: a count of 150 with
                    // minimumLive 10 becomes 160.
                    val minimumLiveText = (liveData?.minimumLive ?: 0) + currentAmount()
                    binding.etCount.text = minimumLiveText.toString()
                    updateLiveSummary(liveData)
                }

                else -> {
                    val minimumSMSText = (smsData?.minimumSMS ?: 0) + currentAmount()
                    binding.etCount.text = minimumSMSText.toString()
                    updateSmsSummary(smsData)
                }
            }
        }

        binding.tvAddSecond.setOnClickListener {
            when (viewModel.getSelectedType()) {
                "live" -> {
                    val minimumLiveText =
                        (liveData?.minimumLive?.times(2) ?: 0) + currentAmount()
                    binding.etCount.text = minimumLiveText.toString()
                    updateLiveSummary(liveData)
                }

                else -> {
                    val minimumSMSText =
                        (smsData?.minimumSMS?.times(2) ?: 0) + currentAmount()
                    binding.etCount.text = minimumSMSText.toString()
                    updateSmsSummary(smsData)
                }
            }
        }

        binding.tvAddThird.setOnClickListener {
            when (viewModel.getSelectedType()) {
                "live" -> {
                    val minimumLiveText =
                        (liveData?.minimumLive?.times(5) ?: 0) + currentAmount()
                    binding.etCount.text = minimumLiveText.toString()
                    updateLiveSummary(liveData)
                }

                else -> {
                    val minimumSMSText =
                        (smsData?.minimumSMS?.times(5) ?: 0) + currentAmount()
                    binding.etCount.text = minimumSMSText.toString()
                    updateSmsSummary(smsData)
                }
            }
        }
    }

    private fun setupPaymentMethodClicks() {
        binding.btnRecharge.setOnClickListener {
            onProceedClicked()
        }
        binding.llPrimaryTab.setOnClickListener {
            // The clicked tab goes first so that selectTab highlights it and greys the other two.
            selectTab(viewModel.getTabOneDetails(), binding.llPrimaryTab, binding.llSecondaryTab, binding.llLastTab)
        }
        binding.llSecondaryTab.setOnClickListener {
            selectTab(viewModel.getTabTwoDetails(), binding.llSecondaryTab, binding.llPrimaryTab, binding.llLastTab)
        }
        binding.llLastTab.setOnClickListener {
            selectTab(viewModel.getTabThreeDetails(), binding.llLastTab, binding.llPrimaryTab, binding.llSecondaryTab)
        }
    }

    /**
     * Each observer shows the progress dialog on LOADING, fills the screen or reports the error
     * otherwise, and ignores any other status in its empty else branch.
     */
    private fun observeViewModel() {
        val rechargeTabsObserver = Observer<Resource<RechargeHeaderData>> {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }

                ResourceStatus.SUCCESS -> {
                    // Tab labels are bound from the header counts before the dialog is dismissed.
                    bindTabLabels(it.data?.data)
                    dismissProgressDialog()
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                    onError(it.error?.localizedMessage)
                }

                else -> {

                }
            }
        }
        viewModel.getRechargeHeaderLiveData().observe(this, rechargeTabsObserver)

        val smsObserver = Observer<Resource<SmsDetailsModel.SmsDetailsData>> {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }

                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    // The fetched data fills the SMS tab, and the null liveData skips the live
                    // branch of setupTabDetails.
                    setupTabDetails("sms", it.data, null)
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                    onError(it.error?.localizedMessage)
                }

                else -> {

                }
            }
        }
        viewModel.getSmsDetailsLiveData().observe(this, smsObserver)

        val emailObserver = Observer<Resource<SmsDetailsModel.SmsDetailsData>> {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }

                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    // Email reuses the SMS data model and the SMS summary path, with only the
                    // label type changed.
                    setupTabDetails("email", it.data, null)
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                    onError(it.error?.localizedMessage)
                }

                else -> {

                }
            }
        }
        viewModel.getEmailDetailsLiveData().observe(this, emailObserver)

        val liveObserver = Observer<Resource<FetchLiveStreamData>> {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }

                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    setupTabDetails("live", null, it.data)
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                    onError(it.error?.localizedMessage)
                }

                else -> {

                }
            }
        }
        viewModel.getLiveStreamDetailsLiveData().observe(this, liveObserver)

        val rechargeSMSObserver = Observer<Resource<out BaseResponseModel>> {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }

                // A successful recharge ends the screen after the toast.
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    showToast(getString(R.string.sms_recharge_success))
                    finish()
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                    // Clearing the stored payment id on failure keeps a later attempt from reusing
                    // it.
                    viewModel.setRazorpayId("")
                    onError(it.error?.localizedMessage)
                }

                else -> {

                }
            }
        }
        viewModel.getSmsRechargeLiveData().observe(this, rechargeSMSObserver)

        val rechargeEmailObserver = Observer<Resource<out BaseResponseModel>> {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }

                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    showToast(getString(R.string.email_recharge_success))
                    finish()
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                    viewModel.setRazorpayId("")
                    onError(it.error?.localizedMessage)
                }

                else -> {

                }
            }
        }
        viewModel.getEmailRechargeLiveData().observe(this, rechargeEmailObserver)

        val rechargeLiveObserver = Observer<Resource<out BaseResponseModel>> {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }

                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    showToast(getString(R.string.live_stream_recharge_success))
                    finish()
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                    viewModel.setRazorpayId("")
                    onError(it.error?.localizedMessage)
                }

                else -> {

                }
            }
        }
        viewModel.getLiveStreamRechargeLiveData().observe(this, rechargeLiveObserver)
    }

    /**
     * A zero count only shows a toast. The wallet sheet needs both the org flag and a positive
     * balance; otherwise payment goes online with the view model total, and a total of 0 leads to
     * a direct recharge.
     */
    private fun onProceedClicked() {
        val currentAmount = currentAmount()
        if (currentAmount != 0L) {
            if (viewModel.getOrgDetails()?.isWalletEnabled.isTrue() && walletBalance > 0.0) {
                showPaymentMethodSheet()
            } else {
                // The count is passed as the id argument, which becomes the recharge count and the
                // PARAM_ID extra.
                moveToOnlinePayActivity(viewModel.getTotalAmount(), currentAmount, viewModel.getSelectedType())
            }
        } else {
            showToastRes(R.string.select_non_zero_value)
        }
    }

    /**
     * Each tab label shows the header count that matches that tab's type.
     */
    private fun bindTabLabels(data: HeaderData?) {
        val tab1 = viewModel.getTabOneDetails()?.type
        val tab2 = viewModel.getTabTwoDetails()?.type
        val tab3 = viewModel.getTabThreeDetails()?.type

        bindHeaderLabel(data, binding.tvPrimaryLeftText, tab1)
        bindHeaderLabel(data, binding.tvSecondaryLeftText, tab2)
        bindHeaderLabel(data, binding.tvLastLeftText, tab3)
    }

    private fun bindHeaderLabel(data: HeaderData?, target: TextView, type: String?) {
        // Any type other than sms or email, including null, shows liveCreditCount.
        val countText = when (type) {
            "sms" -> data?.smsCount.toString()
            "email" -> data?.emailCount.toString()
            else -> data?.liveCreditCount.toString()
        }
        target.text = getString(R.string.left_text_template, countText)
    }

    /**
     * Compares the wallet balance with the total to offer either add-money-and-pay or
     * pay-via-wallet; the pay-online button is offered in both cases.
     */
    private fun showPaymentMethodSheet() {
        val dialog = BottomSheetDialog(this)
        val sheetBinding = PaymentStatusSheetBinding.inflate(layoutInflater)
        dialog.setContentView(sheetBinding.root)

        sheetBinding.ivClose.setOnClickListener { dialog.dismiss() }
        sheetBinding.tvAvailableBalance.text =
            "${
                ShareHelper.getInstance().formatAmount(walletBalance.toString())
            } available"

        // With a balance of 80.0 and a total of 200, the sheet shows a shortfall of 120.0, and the
        // action requests a 120.0 top-up on top of the 80.0 balance.
        if (walletBalance < viewModel.getTotalAmount()) {
            sheetBinding.tvInsufficientFunds.show()
            sheetBinding.tvInsufficientFunds.text = getString(R.string.insufficient_balance) + ShareHelper.getInstance()
                .formatAmount((viewModel.getTotalAmount() - walletBalance).toString())
            sheetBinding.btnWalletAction.text = getString(R.string.add_money_and_pay)
            sheetBinding.btnWalletAction.setOnClickListener {
                setAmountFromId(currentAmount())
                paymentViewModel.addMoneyAndPay(
                    walletBalance,
                    viewModel.getTotalAmount() - walletBalance
                )
                dialog.dismiss()
            }
        } else {
            // With enough balance, a total of 200 is sent as 20000 along with the count and the
            // mapped type id.
            val amount = viewModel.getTotalAmount() * 100
            sheetBinding.btnWalletAction.text = getString(R.string.pay_via_wallet)
            sheetBinding.btnWalletAction.setOnClickListener {
                // The count is read again at click time, so the recharge count matches what is
                // paid for.
                setAmountFromId(currentAmount())
                paymentViewModel.payViaWallet(
                    amount,
                    currentAmount(),
                    paymentTypeId(viewModel.getSelectedType())
                )
                dialog.dismiss()
            }
        }

        sheetBinding.btnPayOnline.setOnClickListener {
            moveToOnlinePayActivity(viewModel.getTotalAmount(), currentAmount(), viewModel.getSelectedType())
        }

        dialog.show()
    }

    /**
     * Chain of wallet results: the balance feeds walletBalance; the payment cart pair becomes an
     * intent launched through intentLauncher; the order status from that launch either pays via
     * wallet or shows a status sheet; the wallet recharge result ends the screen.
     */
    private fun observeWalletData() {
        paymentViewModel.getWalletBalanceLiveData().observe(this) {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    val data = it.data
                    // walletBalance and the button text change only on non-null data; an error
                    // leaves the previous balance in place.
                    if (data != null) {
                        binding.btnRecharge.text = getString(R.string.proceed_to_payment)
                        walletBalance = data.availableCredits
                    }
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                }

                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }

                else -> {

                }
            }
        }

        paymentViewModel.getPaymentCartLiveData().observe(this) { status ->
            when (status.status) {
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    // The cart data is a pair whose two parts are passed unchanged to
                    // PaymentIntents.createPaymentIntent.
                    status.data?.let { paymentWalletMetaData ->
                        val intent = PaymentIntents.createPaymentIntent(
                            this,
                            paymentWalletMetaData.first,
                            paymentWalletMetaData.second
                        )
                        intentLauncher.launch(intent)
                    }
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                }

                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }

                else -> {

                }
            }
        }

        // This observer uses the full-screen progress layout rather than the dialog, which also
        // blocks back while the check runs.
        paymentViewModel.getOrderStatusLiveData().observe(this) { status ->
            when (status.status) {
                ResourceStatus.SUCCESS -> {
                    showMainContent()
                    val orderStatus = status.data?.status
                    when (orderStatus) {
                        AppConstants.PaymentStatus.PENDING.value -> {
                            showPaymentStatus(AppConstants.PaymentStatus.PENDING.value)
                        }

                        // Once the top-up succeeds, the recharge is paid from the wallet with the
                        // same arguments the direct wallet option uses, all recomputed from the
                        // current total and count.
                        AppConstants.PaymentStatus.SUCCESS.value -> {
                            val amount = viewModel.getTotalAmount() * 100
                            val currentAmount = currentAmount()
                            paymentViewModel.payViaWallet(
                                amount,
                                currentAmount,
                                paymentTypeId(viewModel.getSelectedType())
                            )
                        }

                        else -> {
                            showPaymentStatus(AppConstants.PaymentStatus.FAILURE.value)
                        }
                    }
                }

                ResourceStatus.ERROR -> {
                    showMainContent()
                    showPaymentStatus(AppConstants.PaymentStatus.FAILURE.value)
                }

                ResourceStatus.LOADING -> {
                    showProgressLayout()
                }

                else -> {

                }
            }
        }

        paymentViewModel.getWalletRechargeLiveData().observe(this) {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    showToast(getString(R.string.sms_recharge_success))
                    finish()
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                    // The stored payment id is cleared on a wallet recharge error, as the other
                    // recharge observers do.
                    viewModel.setRazorpayId("")
                    onError(it.error?.localizedMessage)
                }

                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }

                else -> {

                }
            }
        }

        // Each emitted value becomes the progress of the bar inside the payment progress layout.
        paymentViewModel.getProgressLiveData().observe(this) {
            binding.llProgress.pbPayment.progress = it
        }
    }

    /**
     * The progress layout and the main content are shown in turn, and onBackPressed reads the
     * progress layout's visibility.
     */
    private fun showProgressLayout() {
        binding.llProgress.paymentProgressLayout.show()
        binding.clMain.hide()
    }

    private fun showMainContent() {
        binding.llProgress.paymentProgressLayout.hide()
        binding.clMain.show()
    }

    /**
     * Retry recomputes the top-up from the current balance and total, success refetches the
     * balance, and close does nothing.
     */
    private fun showPaymentStatus(status: String) {
        paymentStatusSheet?.dismiss()
        paymentStatusSheet = PaymentStatusBottomSheet(
            status,
            object : PaymentIntents.StatusListener {
                override fun onRetry() {
                    paymentViewModel.addMoneyAndPay(
                        walletBalance,
                        viewModel.getTotalAmount() - walletBalance
                    )
                }

                override fun onSuccess() {
                    paymentViewModel.fetchWalletBalance()
                }

                override fun onClose() {

                }
            }
        )
        paymentStatusSheet?.show(supportFragmentManager, "PaymentStatusBottomSheet")
    }

    /**
     * Stores the count passed in as the view model's recharge count.
     */
    private fun setAmountFromId(id: Long?) {
        viewModel.setRechargeCount(id)
    }

    /**
     * Rounds to two decimals by formatting and parsing back; 3.14159 becomes 3.14.
     */
    private fun roundTo2(number: Float): Float {
        // Fixed locale keeps '.' as the decimal separator so the result parses back.
        return String.format(Locale.US, "%.2f", number).toFloat()
    }

    /**
     * An empty or null count field counts as 0; otherwise the text is parsed as a Long.
     */
    private fun currentAmount() = if (binding.etCount.text.isNullOrEmpty()) {
        0L
    } else {
        binding.etCount.text.toString().toLong()
    }

    /**
     * SMS and email cost is count times perSmsCost divided by 100. A count of 500 at cost 20 gives
     * 100.0, tax 18 adds 18.0, and the stored total becomes 118.
     */
    private fun updateSmsSummary(smsData: SmsDetailsModel.SmsDetailsData?) {
        binding.tvTotalCount.text = "${currentAmount()}"
        val totalAmountText =
            currentAmount().toFloat() * (smsData?.perSmsCost ?: -1f) / 100
        val gstPrice = roundTo2((smsData?.tax ?: 0f) * (totalAmountText) / 100)
        binding.tvBasePrice.text = ShareHelper.getInstance().formatAmount(totalAmountText.toString(), 0)

        binding.tvGstAmount.text = ShareHelper.getInstance().formatAmount(gstPrice.toString())

        // toLong drops the fraction, so a base of 100.5 plus GST of 18.09 stores a total of 118.
        viewModel.setTotalAmount((totalAmountText + gstPrice).toLong())
        binding.tvTotalAmount.text = ShareHelper.getInstance().formatAmount(viewModel.getTotalAmount().toString())
        binding.btnRecharge.text = getString(
            R.string.recharge_for,
            ShareHelper.getInstance().formatAmount(viewModel.getTotalAmount().toString(), 2)
        )
        binding.tvEstimatedDays.visibility = View.GONE

        val isSMSCostEnable = viewModel.getOrgDetails()?.isSmsCostEnabled.isTrue()
        // The estimated-days line appears only when SMS cost is enabled, the count text is valid
        // and the average consumption is positive.
        if (isSMSCostEnable && binding.etCount.text.toString().isValid()) {
            val isDaysAvailable = smsData != null && smsData.averageSmsConsumed.isGreaterThan(0)
            binding.tvEstimatedDays.visibility = isDaysAvailable.toVisibility()
            if (isDaysAvailable) {
                // Days round up: 500 messages at an average of 30 gives 16.67, shown as 17.
                val days =
                    Math.ceil(binding.etCount.text.toString().toDouble() / (smsData?.averageSmsConsumed
                        ?: 1).toDouble()).toInt().toString()
                binding.tvEstimatedDays.text = getString(R.string.sms_recharge_estimated_days, days)
                    .highlightWord(days)
            }
        }

        // The clear text turns grey when the count is zero and primary-coloured otherwise.
        if (currentAmount() == 0L) {
            binding.tvClear.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorSecondaryText
                )
            )
        } else {
            binding.tvClear.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        }
    }

    /**
     * Unlike SMS, the live cost is not divided by 100. Three hours at 250.5 give 751.5, 18 percent
     * tax adds 135.27, and the total 886.77 is stored as 886.
     */
    private fun updateLiveSummary(liveData: FetchLiveStreamData?) {
        binding.tvTotalCount.text = "${currentAmount()}"
        val totalAmountText =
            roundTo2(currentAmount().toFloat() * (liveData?.perLiveCost ?: -1f))
        val gstPrice = roundTo2((liveData?.tax ?: -1f) * totalAmountText / 100)

        binding.tvBasePrice.text = ShareHelper.getInstance().formatAmount(totalAmountText.toString())
        binding.tvGstAmount.text = ShareHelper.getInstance().formatAmount(gstPrice.toString())

        viewModel.setTotalAmount(roundTo2(totalAmountText + gstPrice).toLong())
        binding.tvTotalAmount.text = ShareHelper.getInstance().formatAmount(viewModel.getTotalAmount().toString())
        binding.btnRecharge.text = getString(
            R.string.recharge_for,
            ShareHelper.getInstance().formatAmount(viewModel.getTotalAmount().toString(), 2)
        )

        if (currentAmount() == 0L) {
            binding.tvClear.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorSecondaryText
                )
            )
        } else {
            binding.tvClear.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        }
    }

    /**
     * The fetch starts before the type is set; its observer later repopulates the summary through
     * setupTabDetails.
     */
    private fun selectTab(tab: StudyMaterialTabModel?, selected: View, vararg others: View) {
        viewModel.fetchTypeDetails(tab?.type)
        viewModel.setSelectedType(tab?.type)
        selected.background =
            ContextCompat.getDrawable(
                this,
                R.drawable.shape_rectangle_filled_white_outline_primary_r8
            )
        others.forEach {
            it.background =
                ContextCompat.getDrawable(
                    this,
                    R.drawable.shape_rectangle_filled_white_outline_gray_r8
                )
        }
    }

    /**
     * Maps the selected type to the id passed to payViaWallet; sms, null and any other type get 1.
     */
    private fun paymentTypeId(type: String?): Int = when (type) {
        "email" -> 3
        "live" -> 5
        else -> 1
    }
}
