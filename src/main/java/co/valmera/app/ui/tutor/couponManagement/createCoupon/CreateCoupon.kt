/*
 * Runs the screen where a tutor enters a coupon's name, code, public/private type, course scope,
 * total and per-student usage limits and visibility, either for a new coupon or for an existing
 * one passed in as JSON. Text watchers and the two "unlimited" checkboxes keep the error labels
 * and the couponStatus flag current. In create mode, each code edit also goes through an Rx
 * subject to the presenter, which answers through the CreateCouponView callbacks. Pressing next
 * validates the fields, writes them into the coupon model taken from the intent, and starts
 * CouponCourseDetails with that model serialized plus a coupon-type string built from the type and
 * scope selections. In onCreate the edit form is filled before the validation watcher and checkbox
 * listeners are attached, so populateForm calls validateForm itself.
 */
package co.valmera.app.ui.tutor.couponManagement.createCoupon

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import com.google.gson.Gson
import co.valmera.app.databinding.ActivityCreateCouponBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import tg.CreateCouponPresenter
import tg.CreateCouponView
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import androidx.core.content.ContextCompat

class CreateCoupon : BaseActivity(), CreateCouponView {

    /**
     * View binding inflated first in onCreate; every other method reads views through it.
     */
    private lateinit var binding: ActivityCreateCouponBinding
    /**
     * Attached to this activity in injectDependencies; it reports checkCouponCode results back
     * through onCouponCodeChecked or onCouponCodeUnavailable.
     */
    @Inject
    lateinit var presenter: CreateCouponPresenter<CreateCouponView>
    /**
     * One dialog built in setupBottomSheet and reused by both info icons; only its three text
     * views are rewritten before each show.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    private var bottomSheetView: View? = null
    // 1 = form incomplete or invalid, 2 = all fields valid
    private var couponStatus = 0
    /**
     * Fed by the coupon-code watcher with codes longer than four characters; stays null in edit
     * mode because setupCodeSearch is not called then.
     */
    private var searchSubject: PublishSubject<String>? = null
    /**
     * Model last built by openCourseDetails and sent to the next screen.
     */
    private var createdModel: CouponCreateModel? = null
    /**
     * Deserialized from PARAM_COUPON_BUNDLE. buildCouponModel writes into this same object, and
     * the cast at its end needs it to be non-null.
     */
    private var couponModel: CouponCreateModel? = null
    /**
     * Coupon being edited, read from PARAM_COUPON_CODE only in edit mode.
     */
    private var existingCoupon: CouponListModel? = null
    private var isEditMode: Boolean = false
    /**
     * Subscription to searchSubject, disposed in onDestroy.
     */
    private var searchDisposable: Disposable? = null
    private val gson = Gson()

    /**
     * Both listeners are kept in fields so that populateForm can detach a checkbox listener while
     * it sets the box, then attach it again.
     */
    private var userLimitListener: CompoundButton.OnCheckedChangeListener? = null
    private var totalLimitListener: CompoundButton.OnCheckedChangeListener? = null

    /**
     * Keys passed to getBottomSheetTexts to choose which set of texts the info sheet shows.
     */
    private var couponTypeInfoKey = "COUPON_TYPE_INFO"
    private var couponMinimumInfoKey = "COUPON_MINIMUM_INFO"

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateCouponBinding.inflate(layoutInflater)
        setContentView(binding.root)
        injectDependencies()
        setupToolbar()
        setupBottomSheet()
        setupClickListeners()

        // Gson returns null here when the extra is absent, which leaves couponModel null.
        couponModel = gson.fromJson(intent.getStringExtra("PARAM_COUPON_BUNDLE"), CouponCreateModel::class.java)
        isEditMode = intent.getBooleanExtra("PARAM_EDIT_COUPON", false)

        // Edit mode retitles the toolbar and fills every field from the existing coupon before any
        // listener is attached.
        if (isEditMode) {
            supportActionBar?.setTitle(getString(R.string.edit_coupon_code))
            existingCoupon = gson.fromJson(intent.getStringExtra("PARAM_COUPON_CODE"), CouponListModel::class.java)
            populateForm(existingCoupon)
        }

        // The code is checked for availability only when creating, because populateForm disables
        // the code field in edit mode.
        if (!isEditMode) {
            setupCodeSearch()
        }

        // All four text fields share one watcher, which hides field errors and reruns validateForm
        // after each change.
        binding.editOfferName.addTextChangedListener(fieldValidationWatcher)
        binding.couponCode.addTextChangedListener(fieldValidationWatcher)
        binding.editStudentMaximum.addTextChangedListener(fieldValidationWatcher)
        binding.editCodeMaximum.addTextChangedListener(fieldValidationWatcher)

        totalLimitListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            onTotalLimitToggled(buttonView, isChecked)
        }
        binding.cbCodeUnlimited.setOnCheckedChangeListener(totalLimitListener)
        // Tapping the whole row flips the checkbox, and that flip reaches onTotalLimitToggled
        // through the change listener.
        binding.llCodeUnlimited.setOnClickListener { onTotalLimitRowClicked(it) }

        userLimitListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            onUserLimitToggled(buttonView, isChecked)
        }
        binding.cbStudentUnlimited.setOnCheckedChangeListener(userLimitListener)
        binding.llStudentUnlimited.setOnClickListener { onUserLimitRowClicked(it) }
        binding.btnNext.setOnClickListener { onSaveClicked(it) }
    }

    override fun onDestroy() {
        // Ends the search stream so no presenter call or UI update is made after the activity is
        // gone.
        searchDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        super.onDestroy()
    }

    private fun injectDependencies() {
        appComponent.inject(this)
        // Must follow inject, because presenter is a lateinit field set by the injection.
        presenter.onAttach(this)
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(getString(R.string.create_coupon_code))
        }
    }

    private fun setupBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetView = layoutInflater.inflate(R.layout.bottom_sheet_coupon_type, null)
        // The sheet view's parent becomes the dialog's container once it is set here, and
        // showBottomSheetContent looks up text views through that parent.
        bottomSheetDialog?.setContentView(bottomSheetView!!)
        bottomSheetView?.findViewById<Button>(R.id.tvDone)?.setOnClickListener { onBottomSheetDoneClicked(it) }
    }

    private fun setupClickListeners() {
        binding.ivCouponTypeInfo.setOnClickListener { onCouponTypeInfoClicked(it) }
        binding.ivCourseSelectionInfo.setOnClickListener { onMinimumInfoClicked(it) }
    }

    /**
     * Cleans the typed code, shows or hides the length error, and passes codes of five or more
     * characters through searchSubject to the presenter.
     */
    private fun setupCodeSearch() {
        binding.couponCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                val text = charSequence.toString().trim()
                // Matches any character that is not an ASCII letter or digit. For example,
                // "SAVE-10" is rewritten to "SAVE10"; that setText fires this watcher again with
                // the clean text, so the early return keeps the stale text from being handled
                // twice.
                val allowedChars = Regex("[^A-Za-z0-9]")
                if (text.contains(allowedChars)) {
                    binding.couponCode.setText(text.replace(allowedChars, ""))
                    binding.couponCode.setSelection(binding.couponCode.text.length)
                    return
                }

                // More than four characters counts as long enough. "SAVE1" is sent for checking,
                // while "SAVE" shows the minimum-length error and hides the availability tick.
                if (text.length > 4) {
                    searchSubject?.onNext(text)
                    // The label text goes back to the field-required message while the label is
                    // hidden.
                    binding.tvCouponCodeError.text = getString(R.string.field_required)
                    binding.tvCouponCodeError.visibility = View.GONE
                } else {
                    binding.tvCouponCodeError.text = getString(R.string.coupon_code_atleast_5_char)
                    binding.tvCouponCodeError.visibility = View.VISIBLE
                    binding.ivCodeAvailable.visibility = View.GONE
                }
            }

            override fun afterTextChanged(editable: Editable?) {}
        })

        // Codes are delivered to onSearchTextChanged on the main thread. An error ends the stream
        // and is only printed.
        searchSubject = PublishSubject.create()
        searchDisposable = searchSubject
            ?.debounce(0L, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({
                onSearchTextChanged(it)
            }, {
                it.printStackTrace()
            })
    }

    /**
     * A blank code skips the presenter call and clears the tick and error instead.
     */
    private fun onSearchTextChanged(text: String) {
        if (text.isNotBlank()) {
            presenter.checkCouponCode(text)
        } else {
            binding.ivCodeAvailable.visibility = View.GONE
            binding.tvCouponCodeError.text = getString(R.string.field_required)
            binding.tvCouponCodeError.visibility = View.GONE
        }
    }

    /**
     * Presenter reports the code as free: the tick shows, the error hides and next is enabled.
     */
    override fun onCouponCodeChecked(couponCode: String) {
        binding.ivCodeAvailable.visibility = View.VISIBLE
        binding.tvCouponCodeError.text = getString(R.string.field_required)
        binding.tvCouponCodeError.visibility = View.GONE
        binding.btnNext.isEnabled = true
    }

    /**
     * Presenter reports the code as taken: the "not available" error shows and next is disabled.
     */
    override fun onCouponCodeUnavailable(couponModel: CouponBaseModel) {
        binding.ivCodeAvailable.visibility = View.GONE
        binding.tvCouponCodeError.text = getString(R.string.coupon_code_not_available)
        binding.tvCouponCodeError.visibility = View.VISIBLE
        binding.btnNext.isEnabled = false
    }

    /**
     * Sets couponStatus to 1 when any check fails, else to 2. The checks fail on a trimmed name
     * under 3 characters, a code under 5, a limit field that is empty, or a limit field that is
     * not "unlimited" and parses to 0. Since && binds tighter than ||, each limit field forms two
     * separate failure terms. Example: name "Spring", code "SAVE10", per-student "1", total
     * "unlimited" gives status 2. Next stays enabled in both branches; only its background and the
     * flag that onSaveClicked reads differ.
     */
    private fun validateForm() {
        if (binding.editOfferName.text.toString().trim().length < 3 ||
            binding.couponCode.text.toString().trim().length < 5 ||
            (binding.editStudentMaximum.text.toString().trim().isEmpty() || binding.editStudentMaximum.text.toString().trim()
                .isBlank()) && !binding.editStudentMaximum.text.toString().trim()
                .equals(getString(R.string.unlimited), ignoreCase = true) ||
            !binding.editStudentMaximum.text.toString().trim().equals(getString(R.string.unlimited), ignoreCase = true) && binding.editStudentMaximum.text.toString().trim()
                .toInt() == 0 ||
            (binding.editCodeMaximum.text.toString().trim().isEmpty() || binding.editCodeMaximum.text.toString().trim()
                .isBlank()) && !binding.editCodeMaximum.text.toString().trim()
                .equals(getString(R.string.unlimited), ignoreCase = true) ||
            !binding.editCodeMaximum.text.toString().trim().equals(getString(R.string.unlimited), ignoreCase = true) && binding.editCodeMaximum.text.toString().trim().toInt() == 0
        ) {
            couponStatus = 1
            binding.btnNext.isEnabled = true
            binding.btnNext.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
        } else {
            couponStatus = 2
            binding.btnNext.isEnabled = true
            binding.btnNext.background = ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
        }
    }

    /**
     * Locks a view against both touch and focus; populateForm uses it for the type buttons and the
     * code field in edit mode.
     */
    private fun disableView(v: View) {
        v.isEnabled = false
        v.isFocusable = false
        v.isFocusableInTouchMode = false
        v.isClickable = false
    }

    /**
     * The shared watcher for all four fields. onTextChanged updates only that field's own error
     * label, and afterTextChanged reruns validateForm.
     */
    private val fieldValidationWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            // Finds which field fired by comparing the changed text's hash code with each field's
            // current text's hash code.
            when (charSequence.hashCode()) {
                binding.editOfferName.text.hashCode() -> {
                    if (charSequence.length < 3) {
                        binding.tvOfferNameError.visibility = View.VISIBLE
                        binding.tvOfferNameError.text = getString(R.string.offer_name_atleast_3_char)
                    } else {
                        binding.tvOfferNameError.visibility = View.GONE
                        binding.tvOfferNameError.text = getString(R.string.field_required)
                    }
                }
                // Editing a limit field only hides its error; empty and zero values are rechecked
                // by validateForm and onSaveClicked.
                binding.editCodeMaximum.text.hashCode() -> {
                    binding.tvCodeMaximumError.visibility = View.GONE
                }
                binding.editStudentMaximum.text.hashCode() -> {
                    binding.tvStudentMaximumError.visibility = View.GONE
                }
            }
        }

        override fun afterTextChanged(editable: Editable) {
            validateForm()
        }
    }

    /**
     * Fills the shared sheet with the course-selection texts and shows it.
     */
    fun onMinimumInfoClicked(view: View) {
        val textArray = getBottomSheetTexts(couponMinimumInfoKey)
        showBottomSheetContent(textArray)
        bottomSheetDialog?.show()
    }

    /**
     * Fills the shared sheet with the public/private coupon texts and shows it.
     */
    fun onCouponTypeInfoClicked(view: View) {
        val textArray = getBottomSheetTexts(couponTypeInfoKey)
        showBottomSheetContent(textArray)
        bottomSheetDialog?.show()
    }

    /**
     * Index 0 is the title, 1 the heading and 2 the subheading, in the order getBottomSheetTexts
     * returns them.
     */
    private fun showBottomSheetContent(textArray: Array<String>) {
        bottomSheetView?.let {
            (it.parent as View).findViewById<TextView>(R.id.tvTitle).text = textArray[0]
            (it.parent as View).findViewById<TextView>(R.id.tvHeading).text = textArray[1]
            (it.parent as View).findViewById<TextView>(R.id.tvSubHeading).text = textArray[2]
        }
    }

    /**
     * Returns title, heading and subheading for a key. A key that matches neither branch yields
     * three empty strings.
     */
    private fun getBottomSheetTexts(type: String): Array<String> {
        var tvTitle = ""
        var tvHeading = ""
        var tvSubHeading = ""

        when (type) {
            couponTypeInfoKey -> {
                tvTitle = getString(R.string.coupon_code)
                tvHeading = getString(R.string.public_coupon_available_for_all_students)
                tvSubHeading = getString(R.string.private_coupon_available_to_specific)
            }
            couponMinimumInfoKey -> {
                tvTitle = getString(R.string.coupon_selection_type)
                tvHeading = getString(R.string.when_all_courses_selected_available_to_all)
                tvSubHeading = getString(R.string.any_course_created_in_future)
            }
        }

        return arrayOf(
            tvTitle,
            tvHeading,
            tvSubHeading
        )
    }

    fun onBottomSheetDoneClicked(view: View) {
        bottomSheetDialog?.dismiss()
    }

    /**
     * Copies the form into couponModel itself rather than a new object. Type is "PUBLIC" only when
     * the public button is checked and "PRIVATE" otherwise; applicableToAllStudents follows the
     * type.
     */
    private fun buildCouponModel(): CouponCreateModel {
        couponModel?.name = binding.editOfferName.text.toString()
        couponModel?.code = binding.couponCode.text.toString()

        if (binding.publicCoupon.isChecked) {
            couponModel?.couponType = "PUBLIC"
            couponModel?.applicableToAllStudents = true
        } else {
            couponModel?.couponType = "PRIVATE"
            couponModel?.applicableToAllStudents = false
        }

        // Any state other than specific courses being checked counts as all courses.
        couponModel?.applicableToAllCourses = !binding.specificCourses.isChecked
        // -1 stands for unlimited, the same value populateForm reads back. Otherwise the field
        // text is parsed, for example "1000" to 1000.
        if (binding.cbCodeUnlimited.isChecked) {
            couponModel?.totalLimit = -1
        } else {
            couponModel?.totalLimit = binding.editCodeMaximum.text.toString().toInt()
        }

        if (binding.cbStudentUnlimited.isChecked) {
            couponModel?.userLimit = -1
        } else {
            couponModel?.userLimit = binding.editStudentMaximum.text.toString().toInt()
        }

        couponModel?.visible = binding.switchVisibility.isChecked
        // Throws when couponModel is null, because a null cannot be cast to a non-null type.
        return couponModel as CouponCreateModel
    }

    /**
     * Row tap flips the total-limit checkbox; the change listener does the rest.
     */
    private fun onTotalLimitRowClicked(view: View) {
        binding.cbCodeUnlimited.isChecked = !binding.cbCodeUnlimited.isChecked
    }

    /**
     * Every toggle re-enables the per-student field and unchecks per-student unlimited, then
     * clears focus from all four fields. Checking locks the total field on the unlimited text;
     * unchecking resets total to 1000 and per-student to 1.
     */
    private fun onTotalLimitToggled(buttonView: CompoundButton?, isChecked: Boolean) {
        binding.editStudentMaximum.isFocusable = true
        binding.editStudentMaximum.isFocusableInTouchMode = true
        binding.editStudentMaximum.isClickable = true

        binding.cbStudentUnlimited.isChecked = false

        binding.editOfferName.clearFocus()
        binding.couponCode.clearFocus()
        binding.editCodeMaximum.clearFocus()
        binding.editStudentMaximum.clearFocus()

        if (isChecked) {
            binding.editCodeMaximum.setText(getString(R.string.unlimited))
            Toast.makeText(this, getString(R.string.usage_set_to_unlimited), Toast.LENGTH_SHORT).show()
            binding.tvCodeUnlimitedInfo.visibility = View.VISIBLE
            binding.cbStudentUnlimited.isChecked = false
            binding.editCodeMaximum.isFocusable = false
            binding.editCodeMaximum.isFocusableInTouchMode = false
            binding.editCodeMaximum.isClickable = false
        } else {
            // Default pair 1000 and 1 satisfies the check in onSaveClicked that the total is not
            // below the per-student limit.
            binding.editCodeMaximum.setText("1000")
            binding.editCodeMaximum.setSelection(binding.editCodeMaximum.text.toString().length)
            binding.tvCodeUnlimitedInfo.visibility = View.GONE
            binding.tvStudentMaximumError.visibility = View.GONE
            binding.editStudentMaximum.setText("1")
            binding.editStudentMaximum.setSelection(1)
            binding.editCodeMaximum.isFocusable = true
            binding.editCodeMaximum.isFocusableInTouchMode = true
            binding.editCodeMaximum.isClickable = true
        }
    }

    private fun onUserLimitRowClicked(view: View) {
        binding.cbStudentUnlimited.isChecked = !binding.cbStudentUnlimited.isChecked
    }

    /**
     * Checking fills the per-student field with the unlimited text and locks it; unchecking resets
     * the field to "1" and makes it editable again.
     */
    private fun onUserLimitToggled(buttonView: CompoundButton?, isChecked: Boolean) {
        binding.editOfferName.clearFocus()
        binding.couponCode.clearFocus()
        binding.editCodeMaximum.clearFocus()
        binding.editStudentMaximum.clearFocus()

        if (isChecked) {
            binding.editStudentMaximum.setText(getString(R.string.unlimited))
            binding.editStudentMaximum.isFocusable = false
            binding.editStudentMaximum.isFocusableInTouchMode = false
            binding.editStudentMaximum.isClickable = false
        } else {
            binding.editStudentMaximum.setText("1")
            binding.editStudentMaximum.setSelection(1)
            binding.editStudentMaximum.isFocusable = true
            binding.editStudentMaximum.isFocusableInTouchMode = true
            binding.editStudentMaximum.isClickable = true
        }
    }

    /**
     * Does nothing for a null coupon. The type buttons and the code field are locked, the code
     * gets the availability tick without a presenter check, and a limit of -1 turns on the
     * matching unlimited checkbox.
     */
    private fun populateForm(existingCoupon: CouponListModel?) {
        existingCoupon?.let { it ->
            val couponType = it.couponType

            if (couponType == "PRIVATE") {
                binding.privateCoupon.isChecked = true
            } else if (couponType == "PUBLIC") {
                binding.publicCoupon.isChecked = true
            }
            disableView(binding.publicCoupon)
            disableView(binding.privateCoupon)
            binding.editOfferName.setText(it.name.toString())
            binding.editOfferName.setSelection(binding.editOfferName.text.toString().length)
            binding.couponCode.setText(it.code.toString())
            binding.couponCode.setSelection(binding.couponCode.text.toString().length)
            binding.ivCodeAvailable.visibility = View.VISIBLE
            disableView(binding.couponCode)
            if (it.applicableToAllCourses == true) {
                binding.allCourses.isChecked = true
            } else {
                binding.specificCourses.isChecked = true
            }

            // A missing limit is shown as "0", which validateForm then counts as invalid.
            val totalLimit = it.totalLimit ?: 0
            if (totalLimit == -1) {
                // Detaching the listener keeps onTotalLimitToggled from overwriting the fields
                // while the box is set. When this runs from onCreate the listener field is still
                // null, so onCreate attaches the listener afterwards.
                binding.cbCodeUnlimited.setOnCheckedChangeListener(null)
                binding.cbCodeUnlimited.isChecked = true
                binding.editCodeMaximum.setText(getString(R.string.unlimited))
                binding.editCodeMaximum.isFocusable = false
                binding.editCodeMaximum.isFocusableInTouchMode = false
                binding.editCodeMaximum.isClickable = false
                binding.tvCodeUnlimitedInfo.visibility = View.VISIBLE
                binding.cbCodeUnlimited.setOnCheckedChangeListener(totalLimitListener)
            } else {
                binding.editCodeMaximum.setText(totalLimit.toString())
                binding.editCodeMaximum.setSelection(binding.editCodeMaximum.text.toString().length)
                binding.tvCodeUnlimitedInfo.visibility = View.GONE
            }
            val usesPerUser = it.userLimit ?: 0
            if (usesPerUser == -1) {
                // Same detach, set and reattach as for the total limit, so onUserLimitToggled does
                // not replace the unlimited text with "1".
                binding.cbStudentUnlimited.setOnCheckedChangeListener(null)
                binding.cbStudentUnlimited.isChecked = true
                binding.editStudentMaximum.setText(getString(R.string.unlimited))
                binding.editStudentMaximum.isFocusable = false
                binding.editStudentMaximum.isFocusableInTouchMode = false
                binding.editStudentMaximum.isClickable = false
                binding.cbStudentUnlimited.setOnCheckedChangeListener(userLimitListener)
            } else {
                binding.editStudentMaximum.setText(usesPerUser.toString())
                binding.editStudentMaximum.setSelection(binding.editStudentMaximum.text.toString().length)
            }

            // A missing visibility flag shows the switch off.
            binding.switchVisibility.isChecked = it.visible ?: false

            // Runs explicitly because the validation watcher is not yet attached when onCreate
            // calls this.
            validateForm()
        }
    }

    /**
     * Clears all four error labels before leaving for the next screen.
     */
    private fun hideErrors() {
        binding.tvOfferNameError.visibility = View.GONE
        binding.tvCouponCodeError.visibility = View.GONE
        binding.tvCodeMaximumError.visibility = View.GONE
        binding.tvStudentMaximumError.visibility = View.GONE
    }

    /**
     * Sends the built model, the edit flag and a PARAM_COUPON_TYPE value for the checked type and
     * scope, for example public plus specific courses gives "PUBLIC_STUDENT_SPECIFIC_COURSES".
     * Each check that matches puts its value and starts the activity.
     */
    private fun openCourseDetails() {
        hideErrors()
        val intent = Intent(this, CouponCourseDetails::class.java)
        createdModel = buildCouponModel()
        intent.putExtra("PARAM_COUPON_BUNDLE", gson.toJson(createdModel))
        intent.putExtra("PARAM_EDIT_COUPON", isEditMode)
        if (binding.publicCoupon.isChecked) {
            if (binding.allCourses.isChecked) {
                intent.putExtra("PARAM_COUPON_TYPE", "PUBLIC_STUDENT_ALL_COURSES")
                startActivity(intent)
            }
        }
        if (binding.privateCoupon.isChecked) {
            if (binding.allCourses.isChecked) {
                intent.putExtra("PARAM_COUPON_TYPE", "PRIVATE_STUDENT_ALL_COURSES")
                startActivity(intent)
            }
        }
        if (binding.publicCoupon.isChecked) {
            if (binding.specificCourses.isChecked) {
                intent.putExtra("PARAM_COUPON_TYPE", "PUBLIC_STUDENT_SPECIFIC_COURSES")
                startActivity(intent)
            }
        }
        if (binding.privateCoupon.isChecked) {
            if (binding.specificCourses.isChecked) {
                intent.putExtra("PARAM_COUPON_TYPE", "PRIVATE_STUDENT_SPECIFIC_COURSES")
                startActivity(intent)
            }
        }
    }

    /**
     * The code is uppercased first, so "save10" becomes "SAVE10". That setText fires the text
     * watchers, which in create mode sends the code to the presenter again.
     */
    fun onSaveClicked(view: View) {
        binding.couponCode.setText(binding.couponCode.text.toString().uppercase(Locale.ROOT))
        binding.couponCode.setSelection(binding.couponCode.text.toString().length)

        // An invalid form gets each field's specific error label plus a general toast, and the
        // screen does not navigate.
        if (couponStatus != 2) {

            if (binding.editOfferName.text.toString().trim().isEmpty()) {
                binding.tvOfferNameError.visibility = View.VISIBLE
                binding.tvOfferNameError.text = getString(R.string.field_required)
            } else if (binding.editOfferName.text.toString().trim().length < 3) {
                binding.tvOfferNameError.visibility = View.VISIBLE
                binding.tvOfferNameError.text = getString(R.string.offer_name_atleast_3_char)
            } else {
                binding.tvOfferNameError.visibility = View.GONE
            }

            if (binding.couponCode.text.toString().trim().isEmpty()) {
                binding.tvCouponCodeError.visibility = View.VISIBLE
                binding.tvCouponCodeError.text = getString(R.string.field_required)
            } else if (binding.couponCode.text.toString().trim().length < 5) {
                binding.tvCouponCodeError.visibility = View.VISIBLE
                binding.tvCouponCodeError.text = getString(R.string.coupon_code_atleast_5_char)
            } else {
                binding.tvCouponCodeError.visibility = View.GONE
            }

            if (binding.editStudentMaximum.text.toString().trim().isEmpty()) {
                binding.tvStudentMaximumError.visibility = View.VISIBLE
                binding.tvStudentMaximumError.text = getString(R.string.field_required)
            } else if (binding.editStudentMaximum.text.toString().trim().equals(getString(R.string.unlimited), ignoreCase = true) == false &&
                binding.editStudentMaximum.text.toString().trim().isBlank() == false &&
                binding.editStudentMaximum.text.toString().trim().toInt() == 0) {
                binding.tvStudentMaximumError.visibility = View.VISIBLE
                binding.tvStudentMaximumError.text = getString(R.string.usqage_should_not_0)
            } else {
                binding.tvStudentMaximumError.visibility = View.GONE
            }

            if (binding.editCodeMaximum.text.toString().trim().isEmpty()) {
                binding.tvCodeMaximumError.visibility = View.VISIBLE
                binding.tvCodeMaximumError.text = getString(R.string.field_required)
            } else if (binding.editCodeMaximum.text.toString().trim().equals(getString(R.string.unlimited), ignoreCase = true) == false) {
                if (binding.editCodeMaximum.text.toString().trim().isBlank() == false &&
                    binding.editCodeMaximum.text.toString().trim().toInt() == 0) {
                    binding.tvCodeMaximumError.visibility = View.VISIBLE
                    binding.tvCodeMaximumError.text = getString(R.string.number_of_times_code_can_be_used_cant_0)
                } else {
                    binding.tvCodeMaximumError.visibility = View.GONE
                }
            }

            showToast(getString(R.string.enter_all_compulsory_fields))
        } else if (couponStatus == 2 &&
            binding.cbCodeUnlimited.isChecked == false &&
            binding.cbStudentUnlimited.isChecked == false &&
            binding.editCodeMaximum.text.isNotBlank() &&
            binding.editStudentMaximum.text.isNotBlank() &&
            binding.editCodeMaximum.text.toString().toInt() < binding.editStudentMaximum.text.toString().toInt()
        ) {
            showSnackbar(getString(R.string.number_of_times_code_not_greater_than_usage))
        } else {
            // Any other valid form moves on to course details.
            openCourseDetails()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts as back.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
