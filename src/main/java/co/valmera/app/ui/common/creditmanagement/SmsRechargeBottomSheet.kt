/*
 * Lets the user choose, on a slider, how many coins to turn into SMS credits, then reports that
 * choice to a listener. newInstance stores the step, the ratio string and the balance in
 * arguments. onViewCreated reads them and sets the slider bounds, after which initSlider parses
 * the ratio and wires the buttons. Each slider move recomputes the SMS count, and confirm hands
 * the current coins and count to the listener before dismissing.
 */
package co.valmera.app.ui.common.creditmanagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.slider.Slider
import co.valmera.app.databinding.BottomSheetSmsRechargeBinding
import mj.CollectionUtils

class SmsRechargeBottomSheet : BottomSheetDialogFragment() {

    /**
     * If no listener is set, confirm only dismisses the sheet.
     */
    interface SmsRechargeListener {
        fun onSmsCreditsRedeemed(coins: Int, smsCount: Int)
    }

    /**
     * Serves as the slider's step, its lower bound and its starting value.
     */
    private var coinsPerStep: Int = 0
    private var maxCoins: Float? = null
    private var sliderValue: Int? = null
    private var smsCoinRatio: String? = null
    private var ratioCoins: Int = 0
    private var ratioSmsCount: Int = 0
    private var smsCount: Int = 0
    private var listener: SmsRechargeListener? = null

    companion object {
        private const val PARAM_COINS_PER_STEP = "PARAM_COINS_PER_STEP"
        private const val PARAM_SMS_COIN_RATIO = "PARAM_SMS_COIN_RATIO"
        private const val PARAM_MAX_VALUE = "PARAM_MAX_VALUE"

        /**
         * minCoins becomes the step and lower bound, and maxCoins becomes the upper bound.
         */
        fun newInstance(minCoins: Int, smsCoinRatio: String, maxCoins: Int): SmsRechargeBottomSheet {
            return SmsRechargeBottomSheet().apply {
                arguments = Bundle().apply {
                    putInt(PARAM_COINS_PER_STEP, minCoins)
                    putString(PARAM_SMS_COIN_RATIO, smsCoinRatio)
                    putInt(PARAM_MAX_VALUE, maxCoins)
                }
            }
        }
    }

    private fun initSlider() {
        smsCoinRatio?.let {
            // The ratio "5/2" gives ratioCoins 5 and ratioSmsCount 2. With fewer than two parts,
            // both stay 0, and toInt throws on non-numeric parts.
            val ratios = it.split("/")
            if (ratios.size >= 2) {
                ratioCoins = ratios[0].toInt();ratioSmsCount = ratios[1].toInt()
            }
        }
        // The count matches the slider formula.
        smsCount = (ratioCoins.toFloat() / ratioSmsCount * coinsPerStep).toInt()
        // Starts at one step, so confirming without moving the slider redeems the minimum.
        sliderValue = coinsPerStep
        binding.tvSmsCount.text = getString(R.string.sms_count, smsCount.toString())
        binding.btnCancel.setOnClickListener { onCancelClick(it) }
        binding.slider.addOnChangeListener { slider, value, fromUser -> onSliderChanged(slider, value, fromUser) }
        binding.btnRedeem.setOnClickListener { onConfirmClick(it) }
    }

    fun setListener(listener: SmsRechargeListener?) {
        this.listener = listener
    }

    private var viewBinding: BottomSheetSmsRechargeBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window, checkNotNull throws
     * IllegalStateException.
     */
    private val binding get() = checkNotNull(viewBinding)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewBinding = BottomSheetSmsRechargeBinding.inflate(inflater, container, false)
        return binding.root
    }


    override fun onDestroyView() {
        super.onDestroyView()
        viewBinding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            coinsPerStep = it.getInt(PARAM_COINS_PER_STEP)
            smsCoinRatio = it.getString(PARAM_SMS_COIN_RATIO)
            // If arguments are null, the fields keep their defaults.
            maxCoins = it.getInt(PARAM_MAX_VALUE).toFloat()
        }
        setupSliderValues()
    }

    private fun setupSliderValues() {
        binding.slider.value = coinsPerStep.toFloat()
        binding.slider.stepSize = coinsPerStep.toFloat()
        binding.slider.valueFrom = coinsPerStep.toFloat()
        // Round the upper bound down to a whole number of steps
        maxCoins?.let {
            // A balance of 1050 with a step of 100 gives an upper bound of 1050 - 50 = 1000.
            binding.slider.valueTo = (it - (it % coinsPerStep))
            binding.tvMaxValue.text = CollectionUtils.getNumberFormat().format((it - (it % coinsPerStep)).toInt())
        }
        binding.tvMinValue.text = CollectionUtils.getNumberFormat().format(coinsPerStep)
        // The ratio is parsed only after the bounds are set, so the first count uses the initial
        // step value.
        initSlider()
    }

    fun onSliderChanged(slider: Slider, value: Float, fromUser: Boolean) {
        // For example, ratio "5/2" at value 300 gives 5 / 2 * 300 = 750, truncated toward zero.
        smsCount = (ratioCoins.toFloat() / ratioSmsCount * value).toInt()
        sliderValue = value.toInt()
        binding.tvSmsCount.text = getString(R.string.sms_count, smsCount.toString())
    }

    fun onCancelClick(view: View?) {
        dismiss()
    }

    fun onConfirmClick(view: View?) {
        // sliderValue is set in initSlider, so after setup this passes the last slider value and
        // its count.
        sliderValue?.let { listener?.onSmsCreditsRedeemed(it, smsCount) }
        dismiss()
    }
}
