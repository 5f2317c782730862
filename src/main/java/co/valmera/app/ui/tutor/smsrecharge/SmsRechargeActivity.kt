/*
 * Lets a user top up either SMS credits or live-stream time and pays for it through
 * CommonOnlinePayActivity; the boolean "live" intent extra chooses the mode. onCreate injects and
 * attaches the presenter. It then either opens the organization's support deeplink and closes,
 * closes for lack of permission, or asks the presenter for details. The presenter answers through
 * showSmsDetails or showLiveStreamDetails, which store the data and reset the form, while preset
 * chips and the clear button edit the amount field and rerun updateSmsCosts or updateLiveCosts.
 * Recharge computes a final amount and starts the payment screen; onActivityResult passes the
 * returned payment id to the presenter, whose success callback sets RESULT_OK and finishes.
 */
package co.valmera.app.ui.tutor.smsrecharge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.databinding.ActivitySmsRechargeBinding
import extensions.gone
import extensions.highlightText
import extensions.isNotEqualTo
import extensions.isNumber
import extensions.isTrue
import jc.toVisibility
import mj.DeeplinkHandler
import utils.ShareHelper
import recharge.SmsRechargePresenter
import recharge.SmsRechargeView
import java.util.Locale
import javax.inject.Inject
import kotlin.math.ceil
import kotlin.math.roundToLong

class SmsRechargeActivity : BaseActivity(), SmsRechargeView {

    companion object

    @Inject
    lateinit var presenter: SmsRechargePresenter<SmsRechargeView>

    private lateinit var binding : ActivitySmsRechargeBinding
    /**
     * Null until the presenter delivers SMS data through showSmsDetails; isDetailsLoaded checks it
     * before the click handlers dereference it.
     */
    private var smsDetails : SmsDetailsModel.SmsDetailsData? = null

    /**
     * Live-mode counterpart of smsDetails, set only by showLiveStreamDetails.
     */
    private var liveStreamData : LiveStreamResponseModel? = null

    /**
     * Read once in onCreate and fixed for the screen's life; it selects the details fetch, the
     * toolbar title, the cost formula and the presenter recharge call.
     */
    private var isLiveRecharge = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySmsRechargeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run before any presenter call below, because the presenter field is lateinit and is
        // only filled by injection.
        setupPresenter()
        if(presenter.shouldRedirectToSupport()){
            val deeplink = presenter.getOrganizationDetails()?.helpAndSupport?.deeplink
            deeplink?.let {
                DeeplinkHandler.launchDeeplink(this, it,presenter.getCurrentUser().type)
            }
            // Runs whether or not a deeplink was found, so in support mode the screen never stays
            // open.
            finish()
        }else{
            isLiveRecharge = intent.getBooleanExtra("live",false)
            // Listeners are attached before details arrive; a tap that comes first is ignored
            // through isDetailsLoaded.
            setupClickListeners()
            if(presenter.hasRechargePermission()) {
                if(isLiveRecharge){
                    presenter.fetchLiveStreamDetails()
                }else{
                    presenter.fetchSmsDetails()
                }
            }
            else {
                showToast(getString(R.string.no_permission))
                finish()
            }
        }

    }

    override fun onDestroy() {
        // Detaching before super.onDestroy pairs with onAttach in setupPresenter.
        presenter.onDetach()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Resets every total to zero and clears the input, which drops any amount typed earlier, then
     * recomputes with amount 0. The presets are the minimum and two multiples; for example,
     * minimumSMS 500 shows +500, +1000 and +2500.
     */
    override fun showSmsDetails(smsDetails: SmsDetailsModel.SmsDetailsData?) {
        this.smsDetails = smsDetails
        binding.apply {
            tvSmsLeftLabel.text = getString(R.string.sms_left)
            tvSmsLeft.text = smsDetails!!.smsLeft.toString()
            tvMinimum.text = String.format("+ %d",smsDetails.minimumSMS)
            tvDouble.text = String.format("+ %d",smsDetails.minimumSMS.times(2))
            tvQuadruple.text = String.format("+ %d",smsDetails.minimumSMS.times(5))
            tvDescription.text = smsDetails.text
            tvAmount.text = "0"
            tvTotal.text = "0"
            tvCost.text = "0"
            tvTax.text = "0"
            etAmount.text = null
            btnRecharge.text = getString(R.string.recharge)
            tvTotalLabel.text = getString(R.string.total_sms)
        }
        // The GST row is shown only for a positive tax, and tvGst receives that percentage.
        if(smsDetails!!.tax!! > 0){
            binding.layoutGst.visibility = View.VISIBLE
           binding.tvGst.text = getString(R.string.gst_percent,smsDetails.tax)
        }else{
            binding.layoutGst.visibility = View.GONE
        }
        updateSmsCosts()
    }

    /**
     * Does the same reset for live data, but labels the count as duration left and builds presets
     * from minimumLive times 1, 2 and 4; for example, 10 gives +10, +20 and +40.
     */
    override fun showLiveStreamDetails(liveStreamData: LiveStreamResponseModel){
        this.liveStreamData = liveStreamData
        binding.apply {
            tvSmsLeftLabel.text = getString(R.string.duration_left)
            tvSmsLeft.text = liveStreamData.data?.durationLeft
            tvMinimum.text = String.format("+ %d",liveStreamData.data?.minimumLive)
            tvDouble.text = String.format("+ %d",liveStreamData.data?.minimumLive!!.times(2))
            tvQuadruple.text = String.format("+ %d",liveStreamData.data?.minimumLive!!.times(4))
            tvDescription.text = liveStreamData.data?.text
            tvAmount.text = "0"
            tvTotal.text = "0"
            tvCost.text = "0"
            tvTax.text = "0"
            etAmount.text = null
            btnRecharge.text = getString(R.string.recharge)
            tvTotalLabel.text = getString(R.string.total_duration_in_hrs)
        }
        // When tax is null, the GST row keeps whatever visibility it already had.
        liveStreamData.data?.tax?.let {
            binding.layoutGst.visibility = (it>0f).toVisibility()
            if(it>0f){
                binding.tvGst.text = getString(R.string.gst_percent,it)
            }
        }
        updateLiveCosts()
    }

    override fun onLiveStreamRechargeSuccess() {
        showToast(getString(R.string.live_stream_recharge_success))
        // RESULT_OK with an empty intent tells the caller that a recharge went through.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onSmsRechargeSuccess() {
        showToast(getString(R.string.sms_recharge_success))
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only RESULT_OK results carrying 6009, the code startPaymentActivity uses, are handled;
        // any other result is ignored.
        if (requestCode == 6009
            && resultCode == Activity.RESULT_OK) {
            val razorPayId = intent?.getStringExtra("PARAM_RAZORPAY_ID")
            if (intent == null || razorPayId == null) {
                showToastRes(R.string.error_occured)
                return
            }
            val entityIdString =intent.getStringExtra("PARAM_ID")
            // PARAM_ID holds the entered amount that startPaymentActivity sent as a string. If the
            // payment screen returns none, or text that is not a number, the current field value
            // is used instead.
            val entityId : Long =entityIdString?.toLongOrNull() ?: enteredAmount
            if(isLiveRecharge){
                // The amount passed on is whatever the payment screen returned under PARAM_AMOUNT,
                // or 0 if that extra is absent.
                presenter.rechargeLiveStream(razorPayId, intent.getLongExtra("PARAM_AMOUNT", 0), entityId)
            }else{
                presenter.rechargeSms(razorPayId, intent.getLongExtra("PARAM_AMOUNT", 0), entityId)
            }

        }
    }

    private fun setupPresenter() {
        appComponent.inject(this)
        presenter.onAttach(this)
    }

    private fun setupClickListeners(){
        setupToolbar(isLiveRecharge)
        binding.tvMinimum.setOnClickListener(this::onMinimumAmountClick)
        binding.tvDouble.setOnClickListener(this::onDoubleMinimumAmountClick)
        binding.tvQuadruple.setOnClickListener(this::onQuadrupleMinimumAmountClick)
        binding.tvClear.setOnClickListener(this::onClearAmountClick)
        binding.btnRecharge.setOnClickListener(this::onRechargeClick)
    }

    /**
     * Guards the preset and clear handlers, which dereference the loaded data with !!.
     */
    private fun isDetailsLoaded(): Boolean =
        if (isLiveRecharge) liveStreamData?.data != null else smsDetails != null

    /**
     * Each preset adds to the amount already typed instead of replacing it; for example, 300 typed
     * plus a minimum of 500 gives 800.
     */
    private fun onMinimumAmountClick(view: View){
        if (!isDetailsLoaded()) return
        if(isLiveRecharge){
            binding.etAmount.setText((enteredAmount + liveStreamData?.data?.minimumLive!!).toString())
            updateLiveCosts()
        }else{
            binding.etAmount.setText((enteredAmount + smsDetails!!.minimumSMS).toString())
            updateSmsCosts()
        }

    }

    private fun onDoubleMinimumAmountClick(view: View){
        if (!isDetailsLoaded()) return
        if(isLiveRecharge){
            binding.etAmount.setText((enteredAmount + liveStreamData?.data?.minimumLive!!.times(2)).toString())
            updateLiveCosts()
        }else{
            binding.etAmount.setText(
                (enteredAmount + (smsDetails!!.minimumSMS)
                    .times(2)).toString()
            )
            updateSmsCosts()
        }
    }

    private fun onQuadrupleMinimumAmountClick(view: View){
        if (!isDetailsLoaded()) return
        if(isLiveRecharge){
            binding.etAmount.setText((enteredAmount + liveStreamData?.data?.minimumLive!!.times(4)).toString())
            updateLiveCosts()
        }else{
            binding.etAmount.setText(
                (enteredAmount + (smsDetails!!.minimumSMS)
                    .times(5)).toString()
            )
            updateSmsCosts()
        }
    }

    /**
     * Clearing makes enteredAmount read as 0, so all totals reset and the clear label turns grey.
     */
    private fun onClearAmountClick(view: View){
        if (!isDetailsLoaded()) return
        binding.etAmount.setText(null)
        if(isLiveRecharge) {
            updateLiveCosts()
        }
        else{
            updateSmsCosts()
        }
    }

    private fun onRechargeClick(view: View){
        val amount = enteredAmount
        // An empty field also reads as 0, so this catches both an empty and a zero entry before
        // any cost is computed.
        if (amount == 0L) {
            showToastRes(R.string.select_non_zero_value)
            return
        }
        binding.apply {
            if(isLiveRecharge){
                // Minimum recharge covers any negative credits plus the minimum live pack
                val minCredits : Long = ((liveStreamData?.data?.negativeCredits)?.toLong()
                    ?: 0L) + liveStreamData?.data?.minimumLive!!
                Log.d("mincredits", minCredits.toString())
                // Example: negativeCredits 3 and minimumLive 10 give minCredits 13, so an entry of
                // 12 shows the snackbar and no payment starts.
                if (enteredAmount < minCredits) {
                    showSnackbar(getString(R.string.minimun_recharge_should_be_of,minCredits))
                    return
                }
                // The live total is units times perLiveCost, rounded to two decimals, plus tax at
                // the tax percent, also rounded; the sum is multiplied by 100 and rounded to a
                // Long. Example: 13 × 99.5 = 1293.5, tax at 18% = 232.83, sum 1526.33, sent as
                // 152633.
                val amountWithGst = (enteredAmount.toFloat().times(liveStreamData?.data?.perLiveCost!!)).roundToTwoDecimals()
                val tax = amountWithGst.times(liveStreamData?.data?.tax!!).div(100)
                val finalAmount = ((amountWithGst.plus(tax.roundToTwoDecimals()).times(100)).roundToLong())
                startPaymentActivity(finalAmount,enteredAmount,"Live Recharge")
            }else{
                // The SMS total is count times perSmsCost plus the tax rounded to two decimals,
                // rounded to a whole Long; for example, 1000 × 0.2 = 200, tax at 18% = 36, sent as
                // 236.
                val amount = (enteredAmount.toFloat())
                val amountWithGst = amount.times(smsDetails?.perSmsCost!!)
                val tax = amountWithGst.times(smsDetails?.tax!!).div(100)
                val finalAmount = (amountWithGst  + tax.roundToTwoDecimals()).roundToLong()
                startPaymentActivity(finalAmount,enteredAmount,"SMS Recharge")
            }
        }
    }

    /**
     * Formatting uses Locale.US so the text always has Latin digits and a dot, which toFloat can
     * parse. Example: 1.499 becomes 1.5.
     */
    fun Float.roundToTwoDecimals():Float{
      return String.format(Locale.US,"%.2f",this).replace(",", ".").toFloat()
    }

    /**
     * Requires liveStreamData with perLiveCost and tax set; callers reach this only after
     * showLiveStreamDetails or past the isDetailsLoaded guard. Cost and tax are each rounded to
     * two decimals before they are summed, and the clear label is grey at 0 and primary otherwise.
     */
    private fun updateLiveCosts(){
        binding.apply {
            tvAmount.text = enteredAmount.toString()
            val cost = (enteredAmount.toFloat().times(liveStreamData?.data?.perLiveCost!!)).roundToTwoDecimals()
            val tax = (cost.times(liveStreamData?.data?.tax!!).div(100)).roundToTwoDecimals()

            val shareHelper = ShareHelper.getInstance()
            tvCost.text = shareHelper.formatCurrency(cost.toString())
            tvTax.text = shareHelper.formatCurrency(tax.toString())

            val totalAmount = cost.plus(tax)
            tvTotal.text = shareHelper.formatCurrency(totalAmount.toString())
            btnRecharge.text = getString(
                R.string.recharge_for,
                shareHelper.formatAmount(totalAmount.roundToTwoDecimals().toString(), 2)
            )
            if (enteredAmount == 0L) {
                tvClear.setTextColor(ContextCompat.getColor(this@SmsRechargeActivity, R.color.colorSecondaryText))
            } else {
                tvClear.setTextColor(ContextCompat.getColor(this@SmsRechargeActivity, R.color.colorPrimary))
            }
        }
    }

    private fun updateSmsCosts() {
        binding.apply {
            tvAmount.text = enteredAmount.toString()
            // The displayed SMS cost divides count times perSmsCost by 100; for example, 1000 × 20
            // / 100 = 200, and tax at 18% adds 36, for a total of 236.
            val cost = (enteredAmount.toFloat()).times(smsDetails!!.perSmsCost) / 100
            val tax = (cost.times(smsDetails?.tax!!).div(100)).roundToTwoDecimals()
            val shareHelper = ShareHelper.getInstance()
            tvCost.text = shareHelper.formatAmount(cost.toString(), 0)
            tvTax.text = shareHelper.formatCurrency(tax.toString())
            val totalAmount = cost.plus(tax)
            tvTotal.text = shareHelper.formatCurrency(totalAmount.toString())
            btnRecharge.text =
                getString(
                    R.string.recharge_for,
                    shareHelper.formatAmount(totalAmount.toString(), 2)
                )
            if (enteredAmount == 0L) {
                tvClear.setTextColor(ContextCompat.getColor(this@SmsRechargeActivity, R.color.colorSecondaryText))
            } else {
                tvClear.setTextColor(ContextCompat.getColor(this@SmsRechargeActivity, R.color.colorPrimary))
            }

            // Hidden by default; the estimate appears only when the organization enables SMS cost,
            // the field holds a number and averageSmsConsumed is non-zero.
            binding.tvSmsDaysLeft.gone()
            if (presenter.getOrganizationDetails()?.isSmsCostEnabled.isTrue()) {
                if (binding.etAmount.text.toString().isNumber()) {
                    val isEnableForValue = smsDetails?.let { it.averageSmsConsumed isNotEqualTo 0 }
                    binding.tvSmsDaysLeft.visibility = (isEnableForValue == true).toVisibility()
                    if (isEnableForValue == true) {
                        val amount = binding.etAmount.text.toString().toDouble()
                        // The days figure rounds up, so 1000 SMS at an average of 300 a day gives
                        // ceil(3.33) = 4, and the days text is highlighted inside the sentence.
                        val days = ceil(amount / (smsDetails?.averageSmsConsumed ?: 1)).toInt().toString()
                        val estimatedDays = getString(R.string.sms_recharge_estimated_days,days)
                        tvSmsDaysLeft.text = estimatedDays.highlightText(days)
                    }
                }
            }
        }
    }

    /**
     * Sends the payable amount as PARAM_AMOUNT, the entered count as the PARAM_ID string and a
     * label naming the mode; the request code 6009 must match the check in onActivityResult.
     */
    private fun startPaymentActivity(amount: Long, id: Long, idLabel: String) {
        Log.d("amount",amount.toString())
        startActivityForResult(Intent(this, CommonOnlinePayActivity::class.java).putExtra("PARAM_AMOUNT", amount)
            .putExtra("PARAM_ID", id.toString()).putExtra("PARAM_ID_LABEL", idLabel),
            6009)
    }

    /**
     * Read fresh from the input on every access; an empty field counts as 0 and any other text is
     * parsed with toLong.
     */
    private val enteredAmount: Long
        get() {
            return if (TextUtils.isEmpty(binding.etAmount.text)) 0 else
                binding.etAmount.text.toString().toLong()
        }

    /**
     * The toolbar becomes the action bar, so its up arrow arrives in onOptionsItemSelected as
     * android.R.id.home and goes back.
     */
    private fun setupToolbar(isLive: Boolean) {
        binding.toolbar.apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            setSupportActionBar(this)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = getString(if(isLive){
                R.string.recharge_live
            }else{
                R.string.sms_recharge_header
            } )
        }
    }
}
