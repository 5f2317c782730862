/*
 * Collects the discount settings for a tutor's coupon (flat or percentage amount, optional maximum
 * discount, minimum order, start and end date-time or unlimited validity), checks them and passes
 * them on as JSON to the next coupon screen. onCreate wires one shared TextWatcher and several
 * click handlers. Each text change reshows the unit labels and calls updateButtonState, which
 * records in discountType whether the form has errors. On submit, onSubmitClick either reveals
 * per-field errors or opens CreateCoupon, for percentages only after the presenter calls back
 * onPercentAmountValidated. In edit mode the presenter loads the coupon and populateFields fills
 * and locks the discount fields.
 */
package co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Toast
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel
import co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import couponcreate.CouponCreatePresenter
import couponcreate.CouponCreateView
import co.valmera.app.databinding.ActivityCouponCreateDiscountTypeBinding
import utils.DateUtils2
import utils.ImageLoader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject
import kotlin.math.roundToInt
import mc.DatePickerFragment
import mc.TimePickerFragment
import jc.ViewUtils

class CouponCreateDiscountType : BaseActivity(), CouponCreateView {
    @Inject
    lateinit var presenter: CouponCreatePresenter<CouponCreateView>

    @Inject
    lateinit var datePickerDialogFragment: DatePickerFragment

    /**
     * Rebuilt from scratch on every buildCouponModel call, so nothing from an earlier submit
     * carries over.
     */
    private lateinit var couponCreateModel: CouponCreateModel
    private lateinit var binding: ActivityCouponCreateDiscountTypeBinding
    private var bottomSheet: BottomSheetDialog? = null
    /**
     * Starts at 0 and is then set only by updateButtonState: 2 when no check found a problem, 1
     * otherwise; onSubmitClick branches on it.
     */
    var discountType = 0
    /**
     * Formatted with dateFormat when a date is picked.
     */
    private var startDate: String? = null
    private var endDate: String? = null
    private var dateFormat: SimpleDateFormat? = null
    /**
     * Set to true before the start picker opens; showTimePicker receives its own flag instead of
     * reading this field.
     */
    private var isStartDatePicking = false
    /**
     * Epoch millis of the chosen start; set to the current time in initListeners and updated by
     * onStartTimeSet and populateFields.
     */
    private var startTimeMillis: Long = 0
    /**
     * Epoch millis of the chosen end, or 0 while validity is unlimited or no end is set;
     * buildCouponModel turns 0 into "-1".
     */
    private var endTimeMillis: Long = 0
    /**
     * The start as a Calendar; the end date and time pickers open relative to it, and the
     * presenter compares the chosen end against it.
     */
    private var startCalendar = Calendar.getInstance()
    /**
     * The coupon loaded in edit mode; it is forwarded as JSON to CreateCoupon.
     */
    var couponListModel: CouponListModel? = null
    var editCoupon: Boolean = false
    /**
     * Kept in a field so populateFields can detach and reattach the same listener while it
     * switches the toggle on in code.
     */
    var unlimitedCheckListener: CompoundButton.OnCheckedChangeListener? = null
    var isFeatureEnabled: Boolean = false
    private val gson = Gson()
    /**
     * Copied into the built model; edit mode takes it from the loaded coupon, defaulting to true
     * when that value is null.
     */
    var isActive = true

    companion object

    /**
     * One watcher is attached to all five input fields, so every edit refreshes the labels and
     * button state.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Both currency labels are refreshed on every change so they show the user's current
            // currency before being made visible.
            binding.currencyLabel.text = presenter.getUserDetails().currency
            binding.currencyLabelAlt.text = presenter.getUserDetails().currency
            // The branch is chosen by matching the changed text's hash against the current text of
            // each amount field. When it matches none of the three, as with a date-field change,
            // only the currency labels are refreshed.
            when (s.hashCode()) {
                binding.discountAmount.text.hashCode() -> {
                    when {
                        // Blank amount: the hint shows the prompt for the selected type and every
                        // unit label and error is hidden.
                        s.isBlank() && binding.flatDiscount.isChecked -> {
                            binding.discountAmount.hint = getString(R.string.enter_discount_amount)
                            binding.percentLabel.visibility = View.GONE
                            binding.currencyLabel.visibility = View.GONE
                            binding.currencyLabelAlt.visibility = View.GONE
                            binding.amountError.visibility = View.GONE
                        }
                        s.isBlank() && binding.percentageDisc.isChecked -> {
                            binding.discountAmount.hint = getString(R.string.enter_percent_discount_amount)
                            binding.percentLabel.visibility = View.GONE
                            binding.currencyLabel.visibility = View.GONE
                            binding.currencyLabelAlt.visibility = View.GONE
                            binding.amountError.visibility = View.GONE
                        }
                        // For a typed flat amount, the currency label that shows depends on
                        // isFeatureEnabled, read once in onCreate.
                        !s.isBlank() && binding.flatDiscount.isChecked -> {
                            binding.discountAmount.hint = ""
                            if(isFeatureEnabled) binding.currencyLabelAlt.visibility = View.VISIBLE
                            else binding.currencyLabel.visibility = View.VISIBLE
                            binding.percentLabel.visibility = View.GONE
                            binding.amountError.visibility = View.GONE
                        }
                        !s.isBlank() && binding.percentageDisc.isChecked -> {
                            binding.discountAmount.hint = ""
                            binding.percentLabel.visibility = View.VISIBLE
                            binding.currencyLabel.visibility = View.GONE
                            binding.currencyLabelAlt.visibility = View.GONE
                            binding.amountError.visibility = View.GONE
                        }
                        else -> {
                            binding.discountAmount.hint = getString(R.string.enter_percent_discount_amount)
                            binding.percentLabel.visibility = View.GONE
                            binding.currencyLabel.visibility = View.GONE
                            binding.currencyLabelAlt.visibility = View.GONE
                            binding.amountError.visibility = View.GONE
                        }
                    }
                }
                binding.maxDiscountAmount.text.hashCode() -> when {
                    !s.isBlank() -> {
                        binding.maxCurrencyLabel.text = presenter.getUserDetails().currency
                        binding.maxCurrencyLabel.visibility = View.VISIBLE
                        binding.maxAmountError.visibility = View.GONE
                    }
                    else -> {
                        binding.maxCurrencyLabel.visibility = View.GONE
                        binding.maxAmountError.visibility = View.GONE
                    }
                }
                binding.minOrderAmount.text.hashCode() -> when {
                    !s.isBlank() -> {
                        binding.minCurrencyLabel.text = presenter.getUserDetails().currency
                        binding.minCurrencyLabel.visibility = View.VISIBLE
                        binding.minOrderError.visibility = View.GONE
                    }
                    else -> {
                        binding.minCurrencyLabel.visibility = View.GONE
                        binding.minOrderError.visibility = View.GONE
                    }
                }
            }
        }

        // Runs after each edit, so the button colour and discountType follow every keystroke.
        override fun afterTextChanged(s: Editable) {
            updateButtonState()
        }
    }
    private fun onFlatRadioClick() = setupFlatDiscount()
    private fun onPercentRadioClick() = setupPercentDiscount()
    private fun onBottomSheetClick() { bottomSheet?.show() }
    /**
     * A tap on the amount container focuses the amount field and asks for the soft keyboard.
     */
    private fun onAmountClick() {
        binding.discountAmount.requestFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.discountAmount, InputMethodManager.SHOW_IMPLICIT)
    }
    /**
     * Turning on unlimited validity locks the end-date icon, writes the unlimited text into the
     * end field and zeroes endTimeMillis. Turning it off clears the end field, so the form counts
     * as incomplete until a new end is picked.
     */
    private fun onUnlimitedChecked(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            binding.endDateIcon.isEnabled = false
            binding.endDateField.setText(getString(R.string.unlimited))
            Toast.makeText(this@CouponCreateDiscountType, getString(R.string.validity_set_lifetime), Toast.LENGTH_SHORT).show()
            endTimeMillis = 0
        } else {
            binding.endDateIcon.isEnabled = true
            binding.endDateField.setText("")
        }
        binding.endDateError.visibility = View.GONE
    }
    private fun onUnlimitedToggle() {
        binding.unlimitedSwitch.isChecked = !binding.unlimitedSwitch.isChecked
    }
    /**
     * Drives submission from the state updateButtonState left behind. With 1, each field's error
     * is shown or hidden and the compulsory-fields toast appears. With any other value the end
     * time is checked and then the coupon is built.
     */
    private fun onSubmitClick() {
        when (discountType) {
            1 -> {
                val discAmount = binding.discountAmount.text.toString().trim()
                when {
                    discAmount == "" -> {
                        binding.amountError.visibility = View.VISIBLE
                        binding.amountError.text = getString(R.string.field_required)
                    }
                    // Digits only reach here after the non-blank check; the 9-digit length filter
                    // keeps a flat amount such as 999999999 within Int range.
                    binding.discountAmount.text.toString().toInt() == 0 -> {
                        binding.amountError.visibility = View.VISIBLE
                        binding.amountError.text = getString(R.string.discount_should_greater_than_0)
                    }
                    else -> binding.amountError.visibility = View.GONE
                }

                val maxDiscAmount = binding.maxDiscountAmount.text.toString().trim()
                when {
                    maxDiscAmount != "" && binding.maxDiscountAmount.text.toString().toInt() == 0 -> {
                        binding.maxAmountError.visibility = View.VISIBLE
                        binding.maxAmountError.text = getString(R.string.max_discount_should_greater_than_0)
                    }
                    else -> binding.maxAmountError.visibility = View.GONE
                }

                when {
                    // The start field counts as filled by its displayed text only, not by
                    // startTimeMillis.
                    binding.startDateField.text.toString().trim() == "" -> binding.startDateError.visibility = View.VISIBLE
                    else -> binding.startDateError.visibility = View.GONE
                }

                when {
                    binding.endDateField.text.toString().trim() == "" -> binding.endDateError.visibility = View.VISIBLE
                    else -> binding.endDateError.visibility = View.GONE
                }

                val minOrderAmt = binding.minOrderAmount.text.toString().trim()
                when {
                    // The minimum order is optional, so a blank value shows no error; only an
                    // explicit 0 does.
                    minOrderAmt == "" -> binding.minOrderError.visibility = View.GONE
                    binding.minOrderAmount.text.toString().toInt() == 0 -> {
                        binding.minOrderError.visibility = View.VISIBLE
                        binding.minOrderError.text = getString(R.string.minimum_order_should_be_greater_0)
                    }
                    else -> binding.minOrderError.visibility = View.GONE
                }
                showToast(getString(R.string.enter_all_compulsory_fields))
            }

            else -> {
                // True, and so blocking, when the end is not the unlimited text and endTimeMillis
                // is not after startTimeMillis. Example: start 1,000 and end 1,000 show the
                // snackbar; with unlimited set, endTimeMillis is 0 and the check is skipped.
                val isValidAmount = !binding.endDateField.text.toString().equals(getString(R.string.unlimited), true) && endTimeMillis <= startTimeMillis
                if (isValidAmount) {
                    showSnackbar(getString(R.string.end_time_should_be_after_start_time))
                }
                else {
                    binding.amountError.visibility = View.GONE
                    binding.maxAmountError.visibility = View.GONE
                    binding.startDateError.visibility = View.GONE
                    binding.endDateError.visibility = View.GONE
                    binding.minOrderError.visibility = View.GONE
                    // Flat amounts go straight on; percentages wait for the presenter, which
                    // answers through onPercentAmountValidated.
                    if (binding.flatDiscount.isChecked) {
                        openCreateCoupon()
                    } else {
                        presenter.validatePercentAmount(binding.discountAmount.text.toString().toInt())
                    }
                }
            }
        }
    }

    private fun onStartDateIconClick() {
        isStartDatePicking = true
        showStartDatePicker()
    }
    /**
     * While unlimited validity is on, taps on the end date do nothing.
     */
    private fun onEndDateFieldClick() {
        if (!binding.unlimitedSwitch.isChecked) showEndDatePicker()
    }
    private fun onEndDateIconClick() {
        if (!binding.unlimitedSwitch.isChecked) showEndDatePicker()
    }
    private fun onStartDateFieldClick() {
        isStartDatePicking = true
        showStartDatePicker()
    }
    private fun onApplyClick() { bottomSheet?.dismiss() }
    /**
     * Writes the picked day into the calendar, keeping its time of day, then chains to the end
     * time picker with the same calendar.
     */
    private fun onEndDateSet(end: Calendar, year: Int, month: Int, day: Int) {
        end.set(Calendar.YEAR, year)
        end.set(Calendar.MONTH, month)
        end.set(Calendar.DAY_OF_MONTH, day)
        endDate = dateFormat?.format(end.time)
        showTimePicker(false, end)
    }
    /**
     * Writes the picked day into the calendar and chains to the start time picker with the same
     * calendar.
     */
    private fun onStartDateSet(start: Calendar, year: Int, month: Int, day: Int) {
        start.set(Calendar.YEAR, year)
        start.set(Calendar.MONTH, month)
        start.set(Calendar.DAY_OF_MONTH, day)
        startDate = dateFormat?.format(start.time)
        showTimePicker(true, start)
    }
    /**
     * When not editing, a start before the current time shows a toast and opens the time picker
     * again on the same calendar. The hour and minute are then written into the calendar, which
     * becomes startCalendar and startTimeMillis.
     */
    private fun onStartTimeSet(start: Calendar, isStartDatePicking: Boolean, hour: Int, minute: Int) {
        val isInvalidTime = !editCoupon && presenter.isBeforeCurrentTime(start, hour, minute)
        if (isInvalidTime) {
            showToast(getString(R.string.start_date_shoule_be_after_current_time))
            showTimePicker(isStartDatePicking, start)
        }
        start.set(Calendar.HOUR_OF_DAY, hour)
        start.set(Calendar.MINUTE, minute)
        binding.startDateField.text = DateUtils2.formatDate(start.time.time)
        startCalendar = start
        binding.startDateError.visibility = View.GONE
        startTimeMillis = start.timeInMillis
    }
    /**
     * The presenter compares the chosen time with startCalendar; an end at or before the start
     * warns and opens the picker again. The result is shown in the end field and saved in
     * endTimeMillis.
     */
    private fun onEndTimeSet(end: Calendar, isStartDatePicking: Boolean, hour: Int, minute: Int) {
        val isInvalidTime = presenter.isEndBeforeStart(end, startCalendar, hour, minute)
        if (isInvalidTime) {
            showToast(getString(R.string.end_time_should_after_start))
            showTimePicker(isStartDatePicking, end)
        }
        end.set(Calendar.HOUR_OF_DAY, hour)
        end.set(Calendar.MINUTE, minute)
        binding.endDateField.setText(DateUtils2.formatDate(end.time.time))
        endTimeMillis = end.timeInMillis
        binding.endDateError.visibility = View.GONE
    }

    /**
     * null means the check itself failed, true opens the next screen, and false reports an invalid
     * percentage.
     */
    override fun onPercentAmountValidated(valid: Boolean?) {
        when {
            valid == null -> showToastRes(R.string.something_went_wrong)
            valid -> openCreateCoupon()
            else -> showSnackbar(getString(R.string.invalid_percent_amount))
        }
    }

    /**
     * If the response, its coupon or the model is null, only a generic error toast is shown and
     * the form stays as it was.
     */
    override fun onCouponDetailsLoaded(couponBaseModel: CouponBaseModel?) {
        couponBaseModel?.response?.coupon?.let {
            populateFields(it)
        } ?: showToastRes(R.string.something_went_wrong)
    }
    /**
     * Each flag is true when its check finds a problem, and each later check runs only when the
     * earlier ones found none. Example: flat checked with amount "50" and both dates filled gives
     * false, false and false, so discountType is 2. With neither type checked, only the
     * minimum-order check applies. The grey branch leaves isEnabled as it was, so a click still
     * reaches onSubmitClick with discountType 1.
     */
    private fun updateButtonState() {
        var disFormValid = binding.flatDiscount.isChecked && isFlatInvalid()
        var percentFormValid = !disFormValid && binding.percentageDisc.isChecked && isPercentInvalid()
        val minOrderFormValid = !disFormValid && !percentFormValid && isMinOrderInvalid()
        if (!disFormValid && !percentFormValid && !minOrderFormValid) {
            discountType = 2
            binding.submitButton.isEnabled = true
            binding.submitButton.background = ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
        }
        else {
            discountType = 1
            binding.submitButton.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
        }
    }
    /**
     * Flat form problems are a blank or zero amount or a blank start or end field.
     */
    private fun isFlatInvalid() : Boolean {
        val discountAmount = binding.discountAmount.text.toString().trim()
        return when {
            discountAmount == "" -> true
            binding.startDateField.text.toString().trim() == "" -> true
            binding.endDateField.text.toString().trim() == "" -> true
            discountAmount.toInt() == 0 -> true
            else -> false
        }
    }

    /**
     * A percentage form has the same problems as a flat one, plus a maximum discount that is
     * filled in but equal to 0.
     */
    private fun isPercentInvalid() : Boolean {
        val discountAmount = binding.discountAmount.text.toString().trim()
        return when {
            discountAmount == "" -> true
            discountAmount.toInt() == 0 -> true
            binding.maxDiscountAmount.text.toString().trim().let { it != "" && it.toInt() == 0 } -> true
            binding.startDateField.text.toString().trim() == "" -> true
            binding.endDateField.text.toString().trim() == "" -> true
            else -> false
        }
    }

    /**
     * Only an explicit 0 counts as a problem; a blank minimum order is allowed.
     */
    private fun isMinOrderInvalid() : Boolean = binding.minOrderAmount.text.toString().trim().let { it != "" && it.toInt() == 0 }

    /**
     * The model's fields are filled only when the amount, start and end fields are all non-blank;
     * otherwise only the active flag is set.
     */
    private fun buildCouponModel(): CouponCreateModel {
        couponCreateModel = CouponCreateModel()

        if (binding.flatDiscount.isChecked) {
                if (binding.discountAmount.text.toString().trim() != "" && binding.startDateField.text.toString().trim() != "" && binding.endDateField.text.toString().trim() != "") {
                    couponCreateModel.apply {
                        discountType = "FLAT"
                        creditMode = "DISCOUNT"
                        amount = binding.discountAmount.text.toString().toFloat()
                        startDateTime = startTimeMillis.toString()
                        // 0 here means unlimited (see onUnlimitedChecked), so it is sent as "-1".
                        endDateTime = if (endTimeMillis > 0) {
                            (endTimeMillis).toString()
                        } else "-1"
                        if (binding.minOrderAmount.text.toString().trim() != "") {
                            minimumCartValueAllowed = binding.minOrderAmount.text.toString().toFloat()
                        }
                        else {
                            // A blank minimum order is sent as 1.
                            minimumCartValueAllowed = 1f
                        }
                    }
                }
            }
        // Evaluated after the flat block, so if both options were checked the percentage values
        // would overwrite the flat ones.
        if (binding.percentageDisc.isChecked) {
                if (binding.discountAmount.text.toString().trim() != "" && binding.startDateField.text.toString().trim()!= "" && binding.endDateField.text.toString().trim() != "" ) {
                    couponCreateModel.apply {
                        discountType = "PERCENTAGE"
                        creditMode = "DISCOUNT"
                        amount = binding.discountAmount.text.toString().toFloat()
                        // A blank maximum discount becomes -1f; populateFields reads a rounded -1
                        // back as a blank field.
                        maxAmount = if (binding.maxDiscountAmount.text.toString().trim() != "") binding.maxDiscountAmount.text.toString().toFloat() else -1f
                        startDateTime = startTimeMillis.toString()
                        endDateTime = if (endTimeMillis > 0) endTimeMillis.toString() else "-1"
                        if (binding.minOrderAmount.text.toString().trim() != "") {
                            minimumCartValueAllowed = binding.minOrderAmount.text.toString().toFloat()
                        }
                        else {
                            minimumCartValueAllowed = 1f
                        }
                    }
                }
            }
        // Set regardless of which branch ran.
        couponCreateModel.active = isActive
        return couponCreateModel
    }

    /**
     * Turns off the view's enabled, focus and click flags so the user cannot change it.
     */
    private fun disableView(view: View) {
        view.isEnabled = false
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        view.isClickable = false
    }

    /**
     * Fills the form from a loaded coupon. The type's setup method runs first because it clears
     * the amount fields, the end field and the unlimited toggle and resets the minimum order to
     * "1". Its values are then overwritten with the coupon's own.
     */
    private fun populateFields(model: CouponListModel) {
        couponListModel = model
        when (model.discountType) {
            "PERCENTAGE" -> {
                binding.percentageDisc.isChecked = true
                setupPercentDiscount()
            }
            "FLAT" -> {
                binding.flatDiscount.isChecked = true
                setupFlatDiscount()
            }
        }
        // The discount type cannot be changed while editing.
        disableView(binding.percentageDisc)
        disableView(binding.flatDiscount)

        isActive = model.active?:true
        model.amount?.let {
            // Amounts are rounded for display, for example 12.6 becomes "13", and the amount field
            // is then locked.
            binding.discountAmount.setText(it.toFloat().roundToInt().toString())
            disableView(binding.discountAmount)
            if (binding.flatDiscount.isChecked) {
                ImageLoader.setViewColors(binding.currencyLabel, "#9e9e9e", "#9e9e9e")
            } else {
                ImageLoader.setViewColors(binding.percentLabel, "#9e9e9e","#9e9e9e")
            }
        }
        // A null start becomes 0, which is the epoch instant.
        val startQuery = model.startDateTime?.toLong()?:0L
        val startUnix = startQuery
        val startCalendar = Calendar.getInstance()
        startCalendar.timeInMillis = startUnix
        binding.startDateField.text = DateUtils2.formatDate(startCalendar.time.time)

        val endQuery = model.endDateTime?.toLong()?:0L
        Log.d("endTime", "check : $endQuery")
        // -1 is the unlimited marker written by buildCouponModel.
        if (endQuery == -1L) {
            // The listener is removed while the toggle is set in code, so onUnlimitedChecked's
            // toast and field changes do not run; it is reattached right after.
            binding.unlimitedSwitch.setOnCheckedChangeListener(null)
            binding.unlimitedSwitch.isChecked = true
            binding.endDateField.setText(getString(R.string.unlimited))
            binding.unlimitedSwitch.setOnCheckedChangeListener(unlimitedCheckListener)
            endTimeMillis = 0
        } else {
            val endCalendar = Calendar.getInstance()
            endCalendar.timeInMillis = endQuery
            binding.endDateField.setText(DateUtils2.formatDate(endCalendar.time.time))
            endTimeMillis = endCalendar.timeInMillis
        }
        model.minimumCartValueAllowed?.let {
            binding.minOrderAmount.setText(it.toFloat().roundToInt().toString())
            binding.minOrderAmount.setSelection(binding.minOrderAmount.text.toString().length)
        }
        model.maxAmount?.let {
            // A stored maximum of -1 leaves the field blank, meaning no maximum.
            when(it.toFloat().roundToInt()) {
                -1 ->  binding.maxDiscountAmount.setText("")
                else -> {
                    binding.maxDiscountAmount.setText(it.toFloat().roundToInt().toString())
                    binding.maxDiscountAmount.setSelection(binding.maxDiscountAmount.text.toString().length)
                }
            }
        }
        // startTimeMillis and startCalendar are set last, so the end pickers and the submit check
        // compare against the loaded start.
        startTimeMillis = startCalendar.timeInMillis
        this.startCalendar = startCalendar
    }
    /**
     * Switches the form to flat mode: up to 9 digits, cleared amount fields and end date, minimum
     * order reset to 1 and start text set to now. Only the start text is reset; startTimeMillis
     * and startCalendar keep their earlier values.
     */
    private fun setupFlatDiscount() {
        setAmountFilter(true)
        binding.discountLabel.text = getString(R.string.flat_discount_amount)
        binding.percentHintLayout.visibility = View.GONE
        with(binding) {
            discountAmount.text.clear()
            discountAmount.hint = getString(R.string.enter_discount_amount)
            amountError.visibility = View.GONE
            maxDiscountAmount.text.clear()
            maxAmountError.visibility = View.GONE
            endDateField.text.clear()
            // Setting the toggle to false fires onUnlimitedChecked when it was on, which
            // re-enables the end-date icon.
            unlimitedSwitch.isChecked = false
            endDateError.visibility = View.GONE
            minOrderAmount.setText("1")
            minOrderAmount.setSelection(1)
            minOrderAmount.clearFocus()
            minOrderError.visibility = View.GONE
            startDateField.text = DateUtils2.formatDate(Calendar.getInstance().time.time)
        }
    }

    /**
     * Same reset as setupFlatDiscount, but the amount is limited to 2 digits and the percentage
     * hint area is shown.
     */
    private fun setupPercentDiscount() {
        setAmountFilter(false)
        binding.percentHintLayout.visibility = View.VISIBLE
        binding.discountLabel.text = getString(R.string.discount_percent)
        with(binding) {
            discountAmount.text.clear()
            discountAmount.hint = getString(R.string.enter_discount_percent)
            amountError.visibility = View.GONE
            maxDiscountAmount.text.clear()
            maxAmountError.visibility = View.GONE
            endDateField.text.clear()
            unlimitedSwitch.isChecked = false
            endDateError.visibility = View.GONE
            minOrderAmount.setText("1")
            minOrderAmount.setSelection(1)
            minOrderAmount.clearFocus()
            minOrderError.visibility = View.GONE
            startDateField.text = DateUtils2.formatDate(Calendar.getInstance().time.time)
        }
    }

    /**
     * Passes the built model as JSON plus the edit flag; in edit mode the loaded coupon also goes
     * in as JSON.
     */
    private fun openCreateCoupon() {
        val intent = Intent(this, CreateCoupon::class.java)
        val couponCreateModel = buildCouponModel()
        intent.apply {
            putExtra("PARAM_COUPON_BUNDLE", gson.toJson(couponCreateModel))
            putExtra("PARAM_EDIT_COUPON", editCoupon)
            if (editCoupon) putExtra("PARAM_COUPON_CODE", gson.toJson(couponListModel))
        }
        startActivity(intent)
    }

    // Keeps the password input type's keyboard while showing the plain text.
    class NoOpTransformation : PasswordTransformationMethod() {
        override fun getTransformation(source: CharSequence, view: View): CharSequence {
            return source
        }
    }

    /**
     * Assigning a new array replaces any earlier filters. The limit is 9 digits for flat amounts
     * and 2 for percentages, so the most that can be typed is 99.
     */
    private fun setAmountFilter(isFlat: Boolean) {
        if (isFlat) binding.discountAmount.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(9))
        else binding.discountAmount.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(2))
    }
    private fun initDateFormat() { dateFormat = SimpleDateFormat(DateUtils2.DATE_PATTERN, Locale.getDefault()) }

    /**
     * Shows the current moment as the default start and records it in startTimeMillis before any
     * picker is used.
     */
    private fun initListeners() {
        binding.startDateField.text = Calendar.getInstance().time.time.let { DateUtils2.formatDate(it) }
        startTimeMillis = System.currentTimeMillis()
        binding.endDateField.setOnClickListener {
            onEndDateFieldClick()
        }
        binding.endDateIcon.setOnClickListener {
            onEndDateIconClick()
        }
        binding.startDateField.setOnClickListener {
            onStartDateFieldClick()
        }
        binding.startDateIcon.setOnClickListener {
            onStartDateIconClick()
        }
    }

    /**
     * Opens on startCalendar's date, with earlier days blocked by startTimeMillis. The chosen day
     * is written into a fresh Calendar that keeps the current time of day until the time picker
     * runs.
     */
    private fun showEndDatePicker() {
        datePickerDialogFragment.title = getString(R.string.end_date)
        val endCalendar = Calendar.getInstance()
        val dialog = DatePickerFragment()
        dialog.setDate(
            startCalendar[Calendar.YEAR],
            startCalendar[Calendar.MONTH],
            startCalendar[Calendar.DAY_OF_MONTH]
        )
        dialog.setMinDate(startTimeMillis)
        dialog.setOnDateSetListener { year: Int, month: Int, dayOfMonth: Int ->
           onEndDateSet(endCalendar, year, month, dayOfMonth)
        }
        dialog.show(supportFragmentManager, DatePickerFragment.TAG)
    }

    private fun showStartDatePicker() {
        datePickerDialogFragment.title = getString(R.string.start_date)
        // When editing, the picker opens on the stored start; otherwise it opens on today.
        val startCalendar: Calendar = if (editCoupon) this.startCalendar else Calendar.getInstance()
        val currentCalendar = Calendar.getInstance()
        datePickerDialogFragment.setDate(
                startCalendar[Calendar.YEAR],
                startCalendar[Calendar.MONTH],
                startCalendar[Calendar.DAY_OF_MONTH]
        )
        // Days before the opening date cannot be chosen.
        datePickerDialogFragment.setMinDate(startCalendar.timeInMillis)
        // The picked day goes into currentCalendar, a fresh Calendar, not into the one used for
        // the defaults.
        datePickerDialogFragment.setOnDateSetListener { year: Int, month: Int, dayOfMonth: Int ->
            onStartDateSet(currentCalendar, year, month, dayOfMonth)
        }
        datePickerDialogFragment.show(supportFragmentManager, DatePickerFragment.TAG)
    }

    /**
     * For a start, the picker is preset to the calendar's own hour and minute. For an end, it is
     * preset to one minute after startCalendar, for example a 10:30 start gives 10:31.
     */
    private fun showTimePicker(isStartDatePicking: Boolean, calendar: Calendar) {
        val dialog = TimePickerFragment()
        if (isStartDatePicking) {
            dialog.setTime(
                    calendar[Calendar.HOUR_OF_DAY],
                    calendar[Calendar.MINUTE],
                    false
            )
            dialog.setOnTimeSetListener { hourOfDay: Int, minute: Int ->
                onStartTimeSet(calendar, isStartDatePicking, hourOfDay, minute)
            }
        } else {
            val cal = Calendar.getInstance()
            // 1 * 60 * 1000 = 60,000 ms, one minute.
            cal.timeInMillis = startCalendar.timeInMillis + (1 * 60 * 1000).toLong()
            dialog.setTime(
                    cal[Calendar.HOUR_OF_DAY],
                    cal[Calendar.MINUTE],
                    false
            )
            dialog.setOnTimeSetListener { hourOfDay: Int, minute: Int ->
                onEndTimeSet(calendar, isStartDatePicking, hourOfDay, minute)
            }
        }
        dialog.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    /**
     * When this screen is the only one in its task, back goes to LoginLandingActivity and
     * finishes, so the app does not simply close.
     */
    override fun onBackPressed() {
        if (isTaskRoot) {
            startActivity(Intent(this@CouponCreateDiscountType, LoginLandingActivity::class.java))
            finish()
        } else super.onBackPressed()
    }

    /**
     * Order matters: the binding must exist before injection, the presenter is attached before it
     * is used, and editCoupon is read before the coupon is fetched. The watchers are added after
     * initListeners has set the default start text, and unlimitedCheckListener is stored before
     * use so populateFields can reattach it.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCouponCreateDiscountTypeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        injectDependencies()
        setupToolbar()
        editCoupon = intent.getBooleanExtra("PARAM_EDIT_COUPON", false)
        if (editCoupon) {
            supportActionBar?.title = getString(R.string.edit_coupon_code)
            // A missing code is sent as an empty string; the loaded coupon later reaches
            // onCouponDetailsLoaded.
            presenter.fetchCouponDetails(intent.getStringExtra("PARAM_COUPON_CODE")?:"")
        }
        // Read once here; the text watcher uses it to choose between the two currency labels.
        isFeatureEnabled = ViewUtils.hasFeature(presenter.getUserDetails().features)
        setupBottomSheet()
        initDateFormat()
        initListeners()
        // Lets these fields use a password input type while their text stays readable.
        binding.minOrderAmount.transformationMethod = NoOpTransformation()
        binding.discountAmount.transformationMethod = NoOpTransformation()
        binding.maxDiscountAmount.transformationMethod = NoOpTransformation()
        binding.startDateField.addTextChangedListener(textWatcher)
        binding.endDateField.addTextChangedListener(textWatcher)
        binding.minOrderAmount.addTextChangedListener(textWatcher)
        binding.discountAmount.addTextChangedListener(textWatcher)
        binding.maxDiscountAmount.addTextChangedListener(textWatcher)
        // Sets discountType and the button look for the starting form before the user edits
        // anything.
        updateButtonState()
        binding.percentHintLayout.visibility = View.GONE
        // The screen starts in flat mode, so the 9-digit limit applies until percentage is chosen.
        setAmountFilter(true)
        binding.flatDiscount.setOnClickListener {
            onFlatRadioClick()
        }
        binding.percentageDisc.setOnClickListener {
            onPercentRadioClick()
        }
        binding.bottomSheetTrigger.setOnClickListener {
            onBottomSheetClick()
        }
        binding.discountAmountContainer.setOnClickListener {
            onAmountClick()
        }
        unlimitedCheckListener = CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            onUnlimitedChecked(buttonView, isChecked)
        }
        binding.unlimitedSwitch.setOnCheckedChangeListener(unlimitedCheckListener)
        binding.unlimitedRow.setOnClickListener {
            onUnlimitedToggle()
        }
        binding.submitButton.setOnClickListener {
            onSubmitClick()
        }
    }

    /**
     * The toolbar's up arrow runs the same logic as the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The sheet is built once and shown later by bottomSheetTrigger; its apply button only
     * dismisses it.
     */
    private fun setupBottomSheet() {
        bottomSheet = BottomSheetDialog(this@CouponCreateDiscountType)
        val sheetView: View = layoutInflater.inflate(R.layout.coupon_bottom_create0, null)
        val applyButton = sheetView.findViewById<Button>(R.id.tv_apply)
        applyButton.setOnClickListener {
            onApplyClick()
        }
        bottomSheet?.setContentView(sheetView)
    }

    /**
     * Must run before any use of presenter or datePickerDialogFragment, since both are lateinit
     * and injected here.
     */
    private fun injectDependencies() {
        appComponent.inject(this)
        presenter.onAttach(this)
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        val actionBar = supportActionBar
        actionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.create_coupon_code)
        }
    }
}
