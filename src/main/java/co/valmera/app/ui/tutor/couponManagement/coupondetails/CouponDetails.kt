/*
 * Shows one coupon's details to a tutor and lets them change its status, delete it, share it and
 * edit three limits. onCreate reads a coupon code and an editable flag from the launching Intent
 * and asks the injected presenter for details. The presenter answers through
 * onCouponDetailsFetched, which fills the screen and caches the status flags and count values that
 * the click handlers read later. Each change goes through a confirmation dialog or bottom sheet,
 * then a presenter call. The presenter's callbacks show a toast and request the details again, so
 * the screen is redrawn from fresh data.
 */
package co.valmera.app.ui.tutor.couponManagement.coupondetails

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType
import co.valmera.app.ui.tutor.couponManagement.couponHistory.CouponHistory
import co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponActionResponse
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponDetailResponse
import co.valmera.app.ui.tutor.couponManagement.couponSelectedCourses.CouponSelectedCourses
import co.valmera.app.ui.tutor.couponManagement.couponStudentDetails.CouponStudentDetails
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import co.valmera.app.ui.tutor.couponManagement.couponUsageDetails.CouponUsageDetails
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import jc.ViewUtils
import config.AppConfig
import co.valmera.app.databinding.ActivityCouponDetailsBinding
import dialogs.AlertDialog2
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlin.math.ceil
import mvp.CouponDetailsView
import coupondetails.MvpPresenter
import mj.CollectionUtils
import utils.DateUtils2
import utils.ImageLoader
import utils.ShareHelper

/**
 * Implements CouponDetailsView, so the presenter reports fetched details, status changes and field
 * updates back through the three override callbacks below. The suppression covers deprecated
 * platform calls used here, such as onBackPressed and defaultDisplay.
 */
@Suppress("DEPRECATION")
class CouponDetails : BaseActivity(), CouponDetailsView {

    companion object

    /**
     * Set in onCreate before any view is touched. Every later method reads views through it.
     */
    private lateinit var binding: ActivityCouponDetailsBinding
    /**
     * Filled by getAppComponent().inject in attachPresenter. As a lateinit, reading it before
     * injection throws, so injection must run before any presenter call.
     */
    @Inject
    lateinit var presenter: MvpPresenter<CouponDetailsView>
    /**
     * Read from the Intent extra PARAM_COUPON_CODE and null when that extra is absent. It is
     * passed to every presenter request and to each child screen that is opened.
     */
    private var couponCode: String? = null
    /**
     * Holds the value at index 3 of the response counts. It is forwarded only to
     * CouponCourseDetails.
     */
    private var minimumCartValue: String? = null
    /**
     * Defaults to false when the extra is missing. It decides whether the Edit menu item, the
     * status toggle and delete are shown, and whether the edit sheets open.
     */
    private var isEditable: Boolean = false
    private var couponName: String? = null
    /**
     * These flags are null until the first fetch. After a fetch each one is true or false, because
     * it comes from an equality test that never yields null.
     */
    private var isActive: Boolean? = null
    private var isInactive: Boolean? = null
    /**
     * Overwritten only when the response carries a discount, so a missing discount keeps the
     * previous value.
     */
    private var discountValue: Float = 0f
    /**
     * Holds either "Private" or "Public" and chooses which student screen onStudentsClick opens.
     */
    private var couponType: String? = null
    /**
     * Holds either "All" or "Few" and chooses which course screen onCoursesClick opens.
     */
    private var couponCourseType: String? = null
    private var description: String = ""
    /**
     * True for both the expired and the exhausted status strings.
     */
    private var isExpired: Boolean? = null
    private var isComingSoon: Boolean? = null

    /**
     * Kept as fields so that onCouponFieldUpdated can dismiss the sheet whose save succeeded. Each
     * open builds a new sheet and replaces the reference.
     */
    private var overallUsageSheet: BottomSheetDialog? = null
    private var usagePerStudentSheet: BottomSheetDialog? = null
    private var minOrderValueSheet: BottomSheetDialog? = null

    /**
     * Inflates the layout, injects the presenter, reads the extras and starts the first fetch. It
     * also wires every click handler once, because the views live as long as the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCouponDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must come before getCouponDetails and updateShareButton, since both use the injected
        // presenter.
        attachPresenter()
        setupToolbar()
        couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        isEditable = intent.getBooleanExtra("PARAM_IS_EDITABLE", false)
        // The result comes back through onCouponDetailsFetched, which sets the visibility of the
        // toggle, share and delete views.
        presenter.getCouponDetails(couponCode)
        binding.tvViewHistory.setOnClickListener { onViewHistoryClick(it) }
        // The share button style is chosen once from the organization details and is not redone
        // when a later fetch arrives.
        updateShareButton()
        binding.llMakeInactive.setOnClickListener { onActivationToggleClick(it) }
        // This row only shows a coming-soon toast; the actual share action is on btnShare.
        binding.llShareCoupon.setOnClickListener { onComingSoonClick(it) }
        binding.btnShare.setOnClickListener { onShareCouponClick(it) }
        binding.tvUsageTillDate.setOnClickListener { onUsageDetailsClick(it) }
        binding.tvTotalStudents.setOnClickListener { onStudentsClick(it) }
        binding.llAssignedcourses.setOnClickListener { onCoursesClick(it) }
        binding.llMinimumOrderValue.setOnClickListener { onMinOrderEditClick(it) }
        binding.couponUsageLimit.setOnClickListener { onOverallUsageEditClick(it) }
        binding.usagePerStudent.setOnClickListener { onUsagePerStudentEditClick(it) }
        binding.deleteLayout.setOnClickListener { onDeleteButtonClick(it) }
    }

    /**
     * Reuses a one-item menu and relabels its single option as Edit. Whether it is visible is
     * decided in onPrepareOptionsMenu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1).title = getString(R.string.edit)
        return true
    }

    /**
     * Runs when an existing instance receives a new Intent. It re-reads both extras and fetches
     * again, so the screen switches to the new coupon.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        couponCode = intent?.getStringExtra("PARAM_COUPON_CODE")
        isEditable = intent?.getBooleanExtra("PARAM_IS_EDITABLE", false) ?: false
        presenter.getCouponDetails(couponCode)
    }

    /**
     * The Edit option opens CouponCreateDiscountType in edit mode for this code. The toolbar up
     * arrow goes through onBackPressed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.option_1 -> {
                Intent(this, CouponCreateDiscountType::class.java).apply {
                    putExtra("PARAM_EDIT_COUPON", true)
                    putExtra("PARAM_COUPON_CODE", couponCode)
                }.also {
                    startActivity(it)
                }
                true
            }

            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Reads the current isEditable each time the menu is prepared, so the Edit option shows only
     * when the coupon is editable.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.option_1)?.isVisible = isEditable
        return true
    }

    /**
     * Installs the view-bound toolbar as the action bar with a back arrow and the coupon details
     * title.
     */
    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.coupon_details)
    }

    /**
     * Back does not return to the previous screen. It always starts CouponListing and finishes
     * this activity.
     */
    override fun onBackPressed() {
        startActivity(
            Intent(this, CouponListing::class.java)
        )
        finish()
    }

    /**
     * Injects the presenter first, then attaches this view, so the presenter can deliver callbacks
     * from its first request onward.
     */
    private fun attachPresenter() {
        getAppComponent().inject(this)
        presenter.onAttach(this)
    }

    /**
     * Formats the date and the time with two separate DateUtils2 patterns in the device locale. It
     * passes the date part, then the time part, to the comma_separated_full_date_time template.
     */
    fun formatDateTime(timestampMillis: Long): String {
        val date = Date(timestampMillis)
        val datePart = SimpleDateFormat(DateUtils2.DATE_IN_MON_DAY, Locale.getDefault()).format(date)
        val timePart = SimpleDateFormat(DateUtils2.TIME_AM_PM, Locale.getDefault()).format(date)
        return String.format(getString(R.string.comma_separated_full_date_time), datePart, timePart)
    }

    /**
     * A null input returns null, which leaves the TextView blank. Otherwise the string is parsed
     * as epoch milliseconds; for example "0" formats as the start of 1970 in the device time zone.
     */
    fun formatDateString(dateMillis: String?): String? {
        return dateMillis?.let { ms -> formatDateTime(ms.toLong()) }
    }

    /**
     * A null response returns at once and leaves the previous screen unchanged. Otherwise it fills
     * every view and caches the status, type and count fields. Views that a status branch below
     * does not touch keep the visibility set by the layout or by an earlier fetch.
     */
    override fun onCouponDetailsFetched(couponDetailResponse: CouponDetailResponse?) {
        if (couponDetailResponse == null) return
        couponName = couponDetailResponse.data?.name
        // The tag row is shown with the tag's text and colour when the tag exists, and hidden when
        // it does not.
        couponDetailResponse.data?.tag?.let { tag ->
            binding.tvCouponTag.visibility = View.VISIBLE
            binding.tvCouponTag.text = tag.text
            ImageLoader.setTextColor(binding.tvCouponTag, tag.color, "#000000")
        } ?: run {
            binding.tvCouponTag.visibility = View.GONE
        }
        couponDetailResponse.data?.discount?.let { discountValue = it }
        couponDetailResponse.data?.description?.let { description = it }
        binding.tvCouponTitle.text = couponDetailResponse.data?.title
        binding.tvCouponName.text = couponDetailResponse.data?.name
        binding.tvCouponType.text = couponDetailResponse.data?.couponType?.text
        ImageLoader.setTextColor(binding.tvCouponType, couponDetailResponse.data?.couponType?.color, "#99000000")
        binding.tvStatus.text = couponDetailResponse.data?.status?.text
        val bg = binding.statusBadge.background
        // Falls back to a fixed colour when the status colour is missing. Color.parseColor throws
        // IllegalArgumentException for a malformed colour string.
        val bgColor = couponDetailResponse.data?.status?.color ?: "#52B062"
        ImageLoader.setDrawableTint(bg, Color.parseColor(bgColor))
        binding.tvCouponDescription.text = couponDetailResponse.data?.subtitle
        binding.tvCodePrefix.text = "${couponDetailResponse.data?.couponCode?.label} : "
        binding.tvCouponCode.text = couponDetailResponse.data?.couponCode?.value
        // Each flag compares status.value with a string resource. A status that matches none of
        // them leaves all four flags false, which hides no view and shows none.
        isActive = couponDetailResponse.data?.status?.value == getString(R.string.active_caps)
        isExpired =
            couponDetailResponse.data?.status?.value == getString(R.string.expired_caps) ||
                    couponDetailResponse.data?.status?.value == getString(R.string.exhausted_caps)
        isComingSoon = couponDetailResponse.data?.status?.value == getString(R.string.coming_soon_caps)
        isInactive = couponDetailResponse.data?.status?.value == getString(R.string.inactive_caps)
        // Only "All" or "ALL" at counts index 2 count as all courses. Any other value, including
        // null, becomes "Few".
        couponCourseType = if (couponDetailResponse.data?.counts?.get(2)?.value == "All" || couponDetailResponse.data?.counts?.get(2)?.value == "ALL") "All" else "Few"
        // toString on a missing value gives "null", so a coupon with no type is treated as Public.
        // The match on "private" ignores case.
        couponType = if (couponDetailResponse.data?.couponType?.value.toString().equals("Private", true)) "Private" else "Public"
        // For expired, exhausted or coming-soon coupons, the toggle and all share views are
        // hidden. Delete stays available only when the coupon is editable.
        if (isExpired == true || isComingSoon == true) {
            binding.deleteLayout.visibility = if (isEditable) View.VISIBLE else View.GONE
            binding.llMakeInactive.visibility = View.GONE
            binding.btnShare.visibility = View.GONE
            binding.llShareDivider.visibility = View.GONE
            binding.llShareCoupon.visibility = View.GONE
        }
        // An active coupon offers make-inactive and delete only when editable, and it always shows
        // the share button and divider.
        if (isActive == true) {
            if (isEditable) {
                val inactiveDrawable = CollectionUtils.getDrawable(R.drawable.make_inactive, this)
                binding.llMakeInactive.visibility = View.VISIBLE
                binding.btnToggleStatus.background = inactiveDrawable
                binding.tvToggleStatusLabel.text = getString(R.string.make_inactive)
                binding.deleteLayout.visibility = View.VISIBLE
            } else {
                binding.deleteLayout.visibility = View.GONE
                binding.llMakeInactive.visibility = View.GONE
            }
            binding.btnShare.visibility = View.VISIBLE
            binding.llShareDivider.visibility = View.VISIBLE
        }

        // An inactive coupon offers make-active and delete only when editable, and it always hides
        // every share view.
        if (isInactive == true) {
            if (isEditable) {
                val activeDrawable = CollectionUtils.getDrawable(R.drawable.make_active, this)
                binding.llMakeInactive.visibility = View.VISIBLE
                binding.btnToggleStatus.background = activeDrawable
                binding.tvToggleStatusLabel.text = getString(R.string.make_active)
                binding.deleteLayout.visibility = View.VISIBLE
            } else {
                binding.llMakeInactive.visibility = View.GONE
                binding.deleteLayout.visibility = View.GONE
            }
            binding.btnShare.visibility = View.GONE
            binding.llShareDivider.visibility = View.GONE
            binding.llShareCoupon.visibility = View.GONE
        }

        binding.tvStartDate.text = formatDateString(couponDetailResponse.data?.startDate)
        val endDateMillis = couponDetailResponse.data?.endDate
        // "-1" marks a coupon without an end date
        if (endDateMillis == "-1") {
            binding.tvEndDate.text = getString(R.string.unlimited_in_coupon)
        } else {
            binding.tvEndDate.text = formatDateString(endDateMillis)
        }

        // Counts are read by fixed position 0 to 5, each index giving one label and value row. The
        // value at index 4 goes into tvUsagePerStudent and the value at index 5 into tvUsageLimit.
        // The edit sheets and validators later read those two TextViews back as the current
        // limits.
        binding.tvOverallUsage.text = couponDetailResponse.data?.counts?.get(0)?.label
        binding.tvOverallUsageValue.text = couponDetailResponse.data?.counts?.get(0)?.value

        binding.tvRedeemedUsage.text = couponDetailResponse.data?.counts?.get(1)?.label
        binding.tvRedeemedUsageValue.text = couponDetailResponse.data?.counts?.get(1)?.value

        binding.tvRemainingUsage.text = couponDetailResponse.data?.counts?.get(2)?.label
        binding.tvRemainingUsageValue.text = couponDetailResponse.data?.counts?.get(2)?.value

        // Cached so that onCoursesClick can forward it.
        minimumCartValue = couponDetailResponse.data?.counts?.get(3)?.value
        binding.tvMinOrderTitle.text = couponDetailResponse.data?.counts?.get(3)?.label
        binding.tvMinOrderValue.text = couponDetailResponse.data?.counts?.get(3)?.value

        binding.tvStudentsTitle.text = couponDetailResponse.data?.counts?.get(4)?.label
        binding.tvUsagePerStudent.text = couponDetailResponse.data?.counts?.get(4)?.value

        binding.tvCoursesTitle.text = couponDetailResponse.data?.counts?.get(5)?.label
        binding.tvUsageLimit.text = couponDetailResponse.data?.counts?.get(5)?.value
    }

    /**
     * Opens CouponHistory for this coupon code.
     */
    private fun onViewHistoryClick(view: View) {
        val intent = Intent(this, CouponHistory::class.java).apply {
            putExtra("PARAM_COUPON_CODE", couponCode)
        }
        startActivity(intent)
    }

    /**
     * When isActive is true, it asks to make the coupon inactive. When isActive is false or still
     * null, it asks to make it active.
     */
    private fun onActivationToggleClick(view: View) {
        if (isActive == true) {
            confirmStatusChange(false)
        } else {
            confirmStatusChange(true)
        }
    }

    private fun onComingSoonClick(view: View) {
        showToast(getString(R.string.coming_soon))
    }

    /**
     * Builds an app store link from the deep-link host and the organization code. ShareHelper
     * receives isGenericShare, or 0 when there are no organization details.
     */
    private fun onShareCouponClick(view: View) {
        val shareContent =
            getString(R.string.app_name) +
                    " App : " + "http://" + getString(R.string.deeplink_base_url_org) +
                    "/app/store?orgCode=" + AppConfig.getOrgCode()

        ShareHelper.getInstance().share(
            this,
            shareContent,
            couponName,
            couponCode,
            presenter.getOrganizationDetails()?.isGenericShare ?: 0
        )
    }

    /**
     * Opens CouponUsageDetails for this coupon code.
     */
    private fun onUsageDetailsClick(view: View) {
        val intent = Intent(this, CouponUsageDetails::class.java).apply {
            putExtra("PARAM_COUPON_CODE", couponCode)
        }
        startActivity(intent)
    }

    /**
     * A Public coupon opens the student selection screen, flagged as coming from this screen. A
     * Private coupon opens the student list with the code and the editable flag.
     */
    private fun onStudentsClick(view: View) {
        if (couponType == "Public") {
            val intent = Intent(this, CouponStudentSelection::class.java).apply {
                putExtra("COUPON_DETAILS_SCREEN", true)
            }
            startActivity(intent)
        } else {
            val intent = Intent(this, CouponStudentDetails::class.java).apply {
                putExtra("PARAM_COUPON_CODE", couponCode)
                putExtra("PARAM_IS_EDITABLE", isEditable)
            }
            startActivity(intent)
        }
    }

    /**
     * Coupons for all courses open CouponCourseDetails with the cached minimum cart value. Any
     * other coupon opens the selected-courses list for this code.
     */
    private fun onCoursesClick(view: View) {
        if (couponCourseType == "All") {
            val intent = Intent(this, CouponCourseDetails::class.java).apply {
                putExtra("PARAM_COUPON_TYPE", "COUPON_DETAILS_SCREEN")
                putExtra("PARAM_MINIMUM_CART_VALUE", minimumCartValue)
            }
            startActivity(intent)
        } else {
            val intent = Intent(this, CouponSelectedCourses::class.java).apply {
                putExtra("PARAM_COUPON_CODE", couponCode)
                putExtra("PARAM_IS_EDITABLE", isEditable)
            }
            startActivity(intent)
        }
    }

    /**
     * Receives the outcome of updateCouponStatus. An error whose response says the coupon was
     * deleted shows a deleted toast and refetches. Any other error shows a generic failure toast.
     * On success, a non-null result is required. The isActive parameter hides the field of the
     * same name and only chooses the wording of the toast.
     */
    override fun onCouponStatusChanged(
        response: CouponActionResponse?,
        isError: Boolean?,
        isActive: Boolean
    ) {
        if (isError == true) {
            if (response?.data?.deleted == true) {
                showToast(getString(R.string.coupon_code_deleted))
                presenter.getCouponDetails(couponCode)
            } else {
                showToastRes(R.string.something_went_wrong)
            }
        } else {
            if (response != null && response.data?.result != null) {
                showToast(
                    if (isActive) getString(R.string.coupon_activated)
                    else getString(R.string.coupon_inactivated)
                )
                presenter.getCouponDetails(couponCode)
            } else {
                showToastRes(R.string.something_went_wrong)
            }
        }
    }

    /**
     * For example, makeActive false uses the inactive_small word in the question, and the same
     * word in upper case fills the positive button label. Because the dialog is not cancelable,
     * only one of its two buttons closes it.
     */
    private fun confirmStatusChange(makeActive: Boolean) {
        val status = if (makeActive) getString(R.string.active_small) else getString(R.string.inactive_small)
        AlertDialog.Builder(this)
            .setMessage(
                getString(R.string.sure_to_make_coupon_active_inactive)
                        + " " + couponCode + " " + status + "?"
            )
            .setCancelable(false)
            .setNegativeButton(getString(R.string.cancel)) { di, i -> dismissDialog(di, i) }
            .setPositiveButton(getString(
                R.string.make_active_inactive,
                status.uppercase(Locale.ROOT)
            )) { di, i ->
                onStatusConfirmClick(makeActive, di, i) }
            .create()
            .let { dialog ->
                if (!dialog.isShowing) {
                    dialog.show()
                }
            }
    }

    /**
     * Cancel only closes the dialog; the coupon status is left unchanged.
     */
    private fun dismissDialog(
        di: DialogInterface?,
        i: Int
    ) {
        di?.dismiss()
    }

    /**
     * Sends the status change and closes the dialog. The result comes back through
     * onCouponStatusChanged.
     */
    private fun onStatusConfirmClick(
        makeActive: Boolean,
        di: DialogInterface?,
        i: Int
    ) {
        presenter.updateCouponStatus(couponCode, makeActive)
        di?.dismiss()
    }

    /**
     * Before the first fetch isActive is null, so a tap does nothing. An active coupon shows the
     * cannot-delete dialog. Every other status asks for confirmation.
     */
    private fun onDeleteButtonClick(view: View) {
        isActive?.let {
            if (it) {
                showCannotDeleteDialog()
            } else {
                showDeleteConfirmation()
            }
        }
    }

    /**
     * The message is formatted with the coupon code. Like the status dialog, it can only be closed
     * by its buttons.
     */
    private fun showDeleteConfirmation() {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.sure_to_delete_coupon, couponCode))
            .setCancelable(false)
            .setNegativeButton(R.string.cancel) { di, i -> onDeleteCancelClick(di, i) }
            .setPositiveButton(R.string.delete) { di, i ->
                onDeleteConfirmClick(di, i)
            }
            .create()
            .apply {
                if (!isShowing) show()
            }
    }

    private fun onDeleteCancelClick(
        di: DialogInterface?,
        i: Int
    ) {
        di?.dismiss()
    }

    /**
     * Requests the delete and opens CouponListing right away, without waiting for a presenter
     * callback. This activity is not finished here.
     */
    private fun onDeleteConfirmClick(
        di: DialogInterface?,
        i: Int
    ) {
        presenter.deleteCoupon(couponCode)

        startActivity(
            Intent(this, CouponListing::class.java)
        )
        di?.dismiss()
    }

    /**
     * Builds a new sheet for the overall usage limit on each open. It prefills the field from
     * tvUsagePerStudent, which holds counts index 4. A no_limit text, in any case, sets the field
     * to unlimited, locks it and checks the box.
     */
    private fun showOverallUsageSheet(couponName: String?) {
        overallUsageSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.coupon_bottomsheet_editoverallusage, null)
        overallUsageSheet?.setContentView(view)
        overallUsageSheet?.behavior?.apply {

            // Setting the peek height to the full screen height makes the sheet open fully
            // expanded instead of half-way.
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels
            setPeekHeight(height, false)
        }

        val tvSave = view.findViewById<Button>(R.id.tvSave)
        val editText = view.findViewById<EditText>(R.id.value)
        val amount = view.findViewById<TextView>(R.id.amount)
        val couponCodeView = view.findViewById<TextView>(R.id.couponCode)
        val unlimitedCheckbox = view.findViewById<CheckBox>(R.id.unlimitedCheckbox)
        val tvUnlimited = view.findViewById<TextView>(R.id.tvUnlimited)

        if (binding.tvUsagePerStudent.text.toString()
                .equals(getString(R.string.no_limit), true)
        ) {
            editText.setText(getString(R.string.unlimited_in_coupon))
            disableView(editText)
            unlimitedCheckbox.isChecked = true
        } else {
            editText.setText(binding.tvUsagePerStudent.text.toString())
            enableView(editText)
        }
        // Moves the cursor to the end of the prefilled text.
        editText.setSelection(editText.text.length)

        // Tapping the label flips the checkbox, which in turn fires the change listener below.
        tvUnlimited.setOnClickListener { toggleCheckBox(unlimitedCheckbox, it) }

        // Attached after the initial isChecked is set, so the prefill does not trigger the
        // listener and clear the field.
        unlimitedCheckbox.setOnCheckedChangeListener { buttonView, isChecked ->
            onOverallUnlimitedChanged(
                editText,
                buttonView,
                isChecked
            )
        }

        amount.text = couponName
        couponCodeView.text = couponCode
        // The sheet stays open after Save. It is dismissed only when onCouponFieldUpdated reports
        // success.
        tvSave.setOnClickListener { onOverallUsageSaveClick(unlimitedCheckbox, editText, it) }

        val tvCross = view.findViewById<ImageView>(R.id.tvCross)
        tvCross.setOnClickListener { onOverallUsageCloseClick(it) }
    }

    /**
     * Non-editable coupons get a toast instead of the sheet. The same check guards the other two
     * edit rows.
     */
    private fun onOverallUsageEditClick(view: View) {
        if (isEditable) {
            showOverallUsageSheet(couponName)
            overallUsageSheet?.show()
        } else {
            showToast(getString(R.string.coupon_created_by_other_tutor))
        }
    }

    /**
     * Lets a tap on the label behave like a tap on the box.
     */
    private fun toggleCheckBox(checkBox: CheckBox, view: View) {
        checkBox.isChecked = !checkBox.isChecked
    }

    /**
     * Clears all four flags so the field can neither be focused nor typed into. enableView
     * restores all four.
     */
    private fun disableView(view: View) {
        view.isEnabled = false
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        view.isClickable = false
    }

    private fun enableView(view: View) {
        view.isEnabled = true
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.isClickable = true
    }

    /**
     * Checking shows the unlimited text in a locked field. Unchecking empties the field, so a
     * number is typed fresh rather than edited into the unlimited text.
     */
    private fun onOverallUnlimitedChanged(
        editText: EditText,
        buttonView: CompoundButton?,
        isChecked: Boolean
    ) {
        if (isChecked) {
            editText.setText(getString(R.string.unlimited_in_coupon))
            disableView(editText)
        } else {
            editText.setText("")
            enableView(editText)

        }
    }

    /**
     * With the box unchecked, a non-blank entry is parsed as an Int and must pass
     * validateUsageLimit before it is sent. A blank entry shows a toast. With the box checked, -1
     * is sent.
     */
    private fun onOverallUsageSaveClick(unlimitedCheckbox: CheckBox, editText: EditText, view: View) {
        if (!unlimitedCheckbox.isChecked) {
            if (editText.text.toString().trim().isNotEmpty()) {
                if (validateUsageLimit(editText.text.toString().toInt()))
                    presenter.updateOverallUsage(couponCode, editText.text.toString().toInt())
            } else {
                showToast(getString(R.string.coupon_usage_minit_should_not_empty))
            }
        } else {
            // -1 stands for no limit
            presenter.updateOverallUsage(couponCode, -1)
        }
    }

    /**
     * Closes the sheet without saving.
     */
    private fun onOverallUsageCloseClick(view: View) {
        overallUsageSheet?.dismiss()
    }

    /**
     * Builds a new minimum order sheet on each open, prefilled from tvMinOrderValue. Unlike the
     * usage sheets, it has no unlimited option.
     */
    private fun showMinOrderValueSheet(couponName: String?) {
        minOrderValueSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.coupon_botomsheet_edit_minimumordervalue, null)
        minOrderValueSheet?.setContentView(view)
        minOrderValueSheet?.behavior?.apply {

            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels
            setPeekHeight(height, false)
        }

        val editText = view.findViewById<EditText>(R.id.value)
        val amount = view.findViewById<TextView>(R.id.amount)
        val couponCodeView = view.findViewById<TextView>(R.id.couponCode)
        val tvSave = view.findViewById<Button>(R.id.tvSave)

        amount.text = couponName
        couponCodeView.text = couponCode
        editText.setText(binding.tvMinOrderValue.text.toString())
        editText.setSelection(editText.text.length)
        tvSave.setOnClickListener { onMinOrderSaveClick(editText, it) }

        val tvCross = view.findViewById<ImageView>(R.id.tvCross)
        tvCross.setOnClickListener { onMinOrderCloseClick(it) }
    }

    private fun onMinOrderEditClick(view: View) {
        if (isEditable) {
            showMinOrderValueSheet(couponName)
            minOrderValueSheet?.show()
        } else {
            showToast(getString(R.string.coupon_created_by_other_tutor))
        }
    }

    /**
     * The value is parsed as a Float, rounded up to an Int for the check and sent as a Float.
     * Only zero is refused by validateMinOrderValue.
     */
    private fun onMinOrderSaveClick(editText: EditText, view: View) {
        // Worked examples: "0.4" rounds up to 1, passes, and is sent as 0.4. "0" rounds to 0 and
        // is refused. "-0.5" rounds up to -0.0, which becomes 0 as an Int and is refused.
        if (editText.text.trim().isNotEmpty()) {
            val minOrderValue = editText.text.toString().trim().toFloat()
            if (validateMinOrderValue(ceil(minOrderValue).toInt())) {
                presenter.updateMinOrderValue(couponCode, minOrderValue)
            }
        } else {
            showToast(getString(R.string.min_order_value_not_be_empty))
        }
    }

    /**
     * Closes the sheet without saving.
     */
    private fun onMinOrderCloseClick(view: View) {
        minOrderValueSheet?.dismiss()
    }

    /**
     * Behaves the same as toggleCheckBox, but is used by the per-student sheet.
     */
    private fun toggleUnlimitedCheckBox(checkBox: CheckBox, view: View) {
        checkBox.isChecked = !checkBox.isChecked
    }

    /**
     * Behaves the same as onOverallUnlimitedChanged, but is used by the per-student sheet.
     */
    private fun onPerStudentUnlimitedChanged(
        editText: EditText,
        buttonView: CompoundButton?,
        isChecked: Boolean
    ) {
        if (isChecked) {
            editText.setText(getString(R.string.unlimited_in_coupon))
            disableView(editText)
        } else {
            editText.setText("")
            enableView(editText)
        }
    }

    /**
     * Builds a new per-student usage sheet, prefilled from tvUsageLimit, which holds counts index
     * 5. A no_limit text locks the field and checks the box before the listener is attached.
     */
    private fun showUsagePerStudentSheet(couponName: String?) {
        usagePerStudentSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.coupon_botomsheet_edit_usageperstudent, null)
        usagePerStudentSheet?.setContentView(view)
        usagePerStudentSheet?.behavior?.apply {

            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels
            setPeekHeight(height, false)
        }

        val tvSave = view.findViewById<Button>(R.id.tvSave)
        val editText = view.findViewById<EditText>(R.id.value)
        val amount = view.findViewById<TextView>(R.id.amount)
        val couponCodeView = view.findViewById<TextView>(R.id.couponCode)
        val unlimitedCheckbox = view.findViewById<CheckBox>(R.id.unlimitedCheckbox)
        val tvUnlimited = view.findViewById<TextView>(R.id.tvUnlimited)

        amount.text = couponName
        couponCodeView.text = couponCode
        if (binding.tvUsageLimit.text.toString().equals(getString(R.string.no_limit), true)
        ) {
            editText.setText(getString(R.string.unlimited_in_coupon))
            disableView(editText)
            unlimitedCheckbox.isChecked = true
        } else {
            editText.setText(binding.tvUsageLimit.text.toString())
            enableView(editText)
        }

        tvUnlimited.setOnClickListener { toggleUnlimitedCheckBox(unlimitedCheckbox, it) }
        editText.setSelection(editText.text.length)
        unlimitedCheckbox.setOnCheckedChangeListener { buttonView, isChecked ->
            onPerStudentUnlimitedChanged(
                editText,
                buttonView,
                isChecked
            )
        }
        tvSave.setOnClickListener { onUsagePerStudentSaveClick(unlimitedCheckbox, editText, it) }

        val tvCross = view.findViewById<ImageView>(R.id.tvCross)
        tvCross.setOnClickListener { onUsagePerStudentCloseClick(it) }
    }

    /**
     * Opens the per-student sheet only for editable coupons.
     */
    private fun onUsagePerStudentEditClick(view: View) {
        if (isEditable) {
            showUsagePerStudentSheet(couponName)
            usagePerStudentSheet?.show()
        } else {
            showToast(getString(R.string.coupon_created_by_other_tutor))
        }
    }

    /**
     * With the box unchecked, a non-blank entry must pass validateUsagePerStudent before it is
     * sent. With the box checked, -1 is sent only when tvUsagePerStudent reads no_limit; otherwise
     * a toast is shown and nothing is sent.
     */
    private fun onUsagePerStudentSaveClick(unlimitedCheckbox: CheckBox, editText: EditText, view: View) {
        if (!unlimitedCheckbox.isChecked) {
            if (editText.text.trim().isNotEmpty()) {
                if (validateUsagePerStudent(editText.text.toString().toInt())) {
                    presenter.updatePerStudentUsage(couponCode, editText.text.toString().toInt())
                }
            } else {
                showToast(getString(R.string.usage_per_student_should_not_empty))
            }
        } else {
            if (!binding.tvUsagePerStudent.text.toString().trim().equals(getString(R.string.no_limit), true)) {
                showToast(getString(R.string.usage_per_student_should_not_be_greater_than_coupon_usage))
            } else {
                presenter.updatePerStudentUsage(couponCode, -1)
            }
        }
    }

    /**
     * Closes the sheet without saving.
     */
    private fun onUsagePerStudentCloseClick(view: View) {
        usagePerStudentSheet?.dismiss()
    }

    /**
     * On failure only a toast is shown, and any open sheet stays open for another try. On success,
     * codes 0, 1 and 2 close the minimum order, overall usage and per-student sheets with their
     * toasts. Any other code closes nothing, and a refetch still follows.
     */
    override fun onCouponFieldUpdated(data: CouponActionResponse?, i: Int) {
        if (data == null || data.data?.result == null) {
            showToastRes(R.string.something_went_wrong)
        } else {
            when (i) {
                0 -> {
                    minOrderValueSheet?.dismiss()
                    showToast(getString(R.string.min_order_value_updated))
                }

                1 -> {
                    overallUsageSheet?.dismiss()
                    showToast(getString(R.string.coupon_usage_limit_updated))
                }

                2 -> {
                    usagePerStudentSheet?.dismiss()
                    showToast(getString(R.string.usage_per_student_updated))
                }
            }
            presenter.getCouponDetails(couponCode)
        }
    }

    /**
     * Only 0 is refused. The caller passes the value rounded up, so small positive fractions pass.
     */
    private fun validateMinOrderValue(newValue: Int): Boolean {
        return if (newValue == 0) {
            showToast(getString(R.string.min_order_value_not_0))
            false
        } else {
            true
        }
    }

    /**
     * Checks the value against tvUsagePerStudent. Zero is refused. A no_limit text accepts any
     * other value. Otherwise a value above the displayed number is refused; for example, with "5"
     * shown, 7 is refused and 5 is accepted.
     */
    private fun validateUsagePerStudent(newValue: Int): Boolean {
        return if (newValue == 0) {
            showToast(getString(R.string.usqage_should_not_0))
            false
        } else if (binding.tvUsagePerStudent.text.toString().trim().equals(getString(R.string.no_limit), true)
        ) {
            true
        } else if (binding.tvUsagePerStudent.text.toString().toInt() < newValue) {
            showToastRes(R.string.usage_per_student_should_not_be_greater_than_coupon_usage)
            false
        } else {
            true
        }
    }

    /**
     * Checks the value against tvUsageLimit. When it reads no_limit every value is refused. Zero
     * is refused. Otherwise a value below the displayed number is refused; for example, with "10"
     * shown, 8 is refused while 10 and 12 pass.
     */
    private fun validateUsageLimit(newValue: Int): Boolean {
        if (binding.tvUsageLimit.text.toString().trim().equals(getString(R.string.no_limit), true)
        ) {
            showToast(getString(R.string.coupon_usage_limit_not_be_lesser_than_usage_per_student))
            return false
        } else if (newValue == 0) {
            showToast(getString(R.string.coupon_usage_not_be_0))
            return false
        } else {
            return if (binding.tvUsageLimit.text.toString().toInt() > newValue) {
                showToastRes(R.string.coupon_usage_limit_not_be_lesser_than_usage_per_student)
                return false
            } else {
                return true
            }
        }
    }

    /**
     * Shows a non-cancelable AlertDialog2 with a red cross icon and a single okay text. Its
     * listener takes no action.
     */
    private fun showCannotDeleteDialog() {
        val title = getString(R.string.cannot_delete_coupon)
        val message = getString(R.string.your_coupon_code_is_active_visible)
        val positiveText = getString(R.string.okay)
        val listener: AlertDialog2.ConfirmDialogListener? = CouponDetailsDialogCallback()
        var dialog = AlertDialog2(
            this,
            1,
            R.drawable.ic_close_cross_red_circle,
            title,
            message,
            positiveText,
            listener,
            false,
            ""
        )
        dialog.setCancelable(false)

        if (!dialog.isShowing) {
            dialog.show()
        }

    }
    /**
     * Both listener methods have empty bodies, so pressing a button leads to no action from this
     * class.
     */
    class CouponDetailsDialogCallback : AlertDialog2.ConfirmDialogListener {
        override fun onConfirm(from: Int) {
        }

        override fun onCancel(from: Int) {
        }
    }

    /**
     * When the organization allows generic sharing, the button gets the primary style and generic
     * share icon. Otherwise, including when there are no organization details, it gets the
     * WhatsApp style, label and icon.
     */
    private fun updateShareButton() {
        if (ViewUtils.isGenericShareEnabled(presenter.getOrganizationDetails()?.isGenericShare)) {
            binding.btnShare.background = ContextCompat.getDrawable(
                this,
                R.drawable.bg_btn_primary
            )
            binding.tvShareLabel.text = getString(R.string.share_this_coupon)
            binding.ivShareIcon.setImageResource(R.drawable.ic_generic_share)
        } else {
            binding.btnShare.background = ContextCompat.getDrawable(
                this,
                R.drawable.bg_btn_share_whatsapp
            )
            binding.tvShareLabel.text = getString(R.string.share_on_whatsapp)
            binding.ivShareIcon.setImageResource(R.drawable.ic_whatsapp_outline)
        }
    }

}
