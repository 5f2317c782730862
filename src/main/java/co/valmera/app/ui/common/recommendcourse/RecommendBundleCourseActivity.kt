/*
 * Shows the chosen course with optional bundle add-ons and coupon pricing, then creates an order
 * and opens the online payment screen. Launch extras supply the course id, order and coupon
 * fields, and a JSON course overview that fills the header card and the bundle adapter. The
 * presenter answers through the view callbacks with the saved state, coupon data, the new order id
 * and success. The submit button and the state sheet both create an order through applyCoupon, and
 * its callback moves on to payment. A successful payment result is sent to the presenter for
 * verification.
 */
package co.valmera.app.ui.common.recommendcourse

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.OverViewCourseModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.OverviewCourseDetailModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.States
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.StatePickerAdapter
import com.google.android.material.bottomsheet.BottomSheetDialog
import javax.inject.Inject
import com.google.gson.Gson
import co.valmera.app.databinding.RecommendBundleCourseBinding
import utils.ImageLoader
import utils.ShareHelper
import bundlecourse.BundleCoursePresenter
import bundlecourse.BundleCourseView
import bundleadapter.BundleCourseAdapter
import bundleadapter.PriceAdapter

class RecommendBundleCourseActivity : BaseActivity(), BundleCourseView, BundleCourseAdapter.BundleCourseListener {

    private lateinit var binding: RecommendBundleCourseBinding

    /**
     * Read from COURSE_ID with a default of 0 and passed on as a string, so a missing extra
     * becomes "0".
     */
    private var courseId: Int? = null
    private var courseOverview: OverViewCourseModel? = null
    private var courseDetails: OverviewCourseDetailModel? = null
    /**
     * Starts from the launch extra and is replaced by the id from onOrderCreated; it is sent to
     * both payment and verification.
     */
    private var orderId: String? = null
    /**
     * Coupon-applied flag passed unchanged to order creation, payment and verification; 0 when the
     * extra is absent.
     */
    private var couponApplied: Int = 0
    private var redemptionId: String? = null
    private var couponCode: String? = null
    /**
     * Set from the submit button value in onCouponDataReceived; until then it is null and payment
     * is launched with 0.
     */
    private var couponAmount: Long? = null

    @Inject
    lateinit var presenter: BundleCoursePresenter<BundleCourseView>
    private var stateBottomSheet: BottomSheetDialog? = null
    /**
     * Filled by the presenter's saved state and by taps in the picker; its name decides whether
     * payment must ask for a state first.
     */
    private var selectedState: States? = null
    private var setAsDefault: Boolean = false
    /**
     * State passed in at launch; when it is not blank it wins over selectedState at verification.
     */
    private var intentStateName: String = ""
    private var bundleAdapter: BundleCourseAdapter? =null
    private var priceAdapter: PriceAdapter? = null

    /**
     * Extras are read before the lists are built because the header card and bundle adapter use
     * the parsed overview. Injection attaches the presenter before any presenter call, and the
     * saved state is requested before the picker is built because the picker adapter receives
     * selectedState. The first coupon fetch passes no extra courses.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = RecommendBundleCourseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        readIntentExtras()
        injectDependencies()
        setupRecyclerViews()
        presenter.fetchSavedState()
        setupStatePicker()
        setupListeners()

        presenter.fetchBundleCourses(courseId.toString())
        presenter.fetchCoupons(courseId.toString(), null)
    }

    fun readIntentExtras() {
        courseId = intent.getIntExtra("COURSE_ID", 0)
        orderId = intent.getStringExtra("ORDER_ID")
        couponApplied = intent.getIntExtra("PARAM_IS_COUPON_APPLIED", 0)
        redemptionId = intent.getStringExtra("PARAM_REDEMPTION_ID")
        couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        intentStateName = intent.getStringExtra("PARAM_STATE").orEmpty()

        val overviewStr = intent.getStringExtra("COURSE_OVERVIEW_MODEL")
        // The overview arrives as JSON, and the type token gives Gson the target class.
        courseOverview = Gson().fromJson(overviewStr, OverviewCourseTypeToken().type)
        courseDetails = courseOverview?.details
    }



    fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }

    /**
     * The sheet is built only when the overview has a states list; otherwise stateBottomSheet
     * stays null and showStatePicker does nothing.
     */
    fun setupStatePicker() {
        courseOverview?.let { overview ->
            overview.states?.let { states ->
                val sheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_state_picker, null)
                stateBottomSheet = BottomSheetDialog(this)

                val stateRv: RecyclerView = sheetView.findViewById(R.id.rv_country)
                val closeBtn: ImageView = sheetView.findViewById(R.id.iv_close)
                val bottomBtn: Button = sheetView.findViewById(R.id.btn_bottom)
                val setDefCountry: CheckBox = sheetView.findViewById(R.id.cb_set_def)

                // The same list is passed twice along with the current selection, and a tap just
                // replaces selectedState.
                val pickerAdapter = StatePickerAdapter(states, states, selectedState!!, object : StatePickerAdapter.OnStateSelectedListener {
                    override fun onStateSelected(countryResponse: States) {
                        setSelectedState(countryResponse)
                    }
                })

                setDefCountry.setOnCheckedChangeListener { _, isChecked ->
                    setAsDefault = isChecked
                }

                // Any name other than empty, including no selection, starts order creation again,
                // whose callback returns to proceedToPayment. An empty name only shows a toast.
                // The sheet is dismissed in both cases.
                bottomBtn.setOnClickListener {
                    if (selectedState?.name != "") {
                        setAsDefault = setDefCountry.isChecked
                        applyCoupon()
                        stateBottomSheet?.dismiss()
                    } else {
                        showToast(getString(R.string.select_your_state))
                        stateBottomSheet?.dismiss()
                    }
                }

                stateRv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                stateRv.adapter = pickerAdapter
                closeBtn.setOnClickListener { stateBottomSheet?.dismiss() }

                stateBottomSheet?.setContentView(sheetView)
            }
        }
    }

    fun showStatePicker() {
        stateBottomSheet?.show()
    }

    fun setSelectedState(state: States?) {
        selectedState = state
    }

    fun setupRecyclerViews() {
        setupToolbar()
        populateCourseDetails()

        binding.rvBundleCourses.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        bundleAdapter = BundleCourseAdapter(this, courseOverview)
        binding.rvBundleCourses.adapter = bundleAdapter

        binding.rvPriceDetails.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        priceAdapter = PriceAdapter()
        binding.rvPriceDetails.adapter = priceAdapter
    }

    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.purchase_course))
    }

    fun populateCourseDetails() {
        binding.layoutCourse.selectionView.visibility=View.GONE
        binding.layoutHeader.tvHeading.text = getString(R.string.selected_course_caps)
        binding.layoutHeader.tvHeaderAction.visibility=View.GONE

        binding.layoutCourse.tvCourseName.text = courseDetails?.name
        binding.layoutCourse.tvCourseDescription.text= courseDetails?.description
        binding.layoutCourse.tvLabel.text = courseDetails?.label?.text
        // The list price goes through the shared amount formatter, while the total and discount
        // below are shown as raw numbers.
        binding.layoutCourse.tvCoursePrice.text = ShareHelper.getInstance().formatAmount(courseOverview?.priceDetails?.coursePrice.toString())

        // A total amount of -1 hides the amount
        if (courseOverview?.priceDetails?.totalAmount == -1L)
            binding.layoutCourse.tvTotalAmount.visibility = View.GONE
        else
            binding.layoutCourse.tvTotalAmount.text = courseOverview?.priceDetails?.totalAmount.toString()

        // A discount of exactly zero hides its view instead of showing 0.0.
        if (courseDetails?.discount==0f)
            binding.layoutCourse.tvDiscount.visibility=View.GONE
        else
            binding.layoutCourse.tvDiscount.text = courseDetails?.discount.toString()

        // With no tag, the tag layout is made invisible, so it still keeps its space in the card.
        courseDetails?.tag?.let {
            binding.layoutCourse.tvTag.text=it.text
        } ?: binding.layoutCourse.layoutTag.setVisibility(View.INVISIBLE)
        binding.layoutCourse.tvExtraInfo.visibility=View.GONE
        binding.layoutCourse.layoutExtraInfo.visibility=View.GONE
        ImageLoader.loadImage(
            binding.layoutCourse.ivThumbnail, courseDetails?.thumbnail, R.drawable.course_placeholder
        )
        ImageLoader.loadImage(
            binding.layoutCourse.ivLabelIcon, courseDetails?.label?.iconUrl, R.drawable.course_placeholder
        )
    }

    fun setupListeners() {
        binding.btnSubmit.setOnClickListener {
            applyCoupon()
        }
    }

    /**
     * Despite the name, this creates an order. The ids go into a set, so the base course and the
     * bundle picks are each sent once: for course 12 with picks 12 and 15 the set is {12, 15}. The
     * presenter answers through onOrderCreated.
     */
    fun applyCoupon() {
        val courseIdList = HashSet<Int?>()
        courseIdList.add(courseId)
        bundleAdapter?.getSelectedCourseIds()?.let {
            courseIdList.addAll(it)
        }
        presenter.createOrder(
            courseIdList,
            orderId,
            redemptionId,
            couponAmount,
            couponCode,
            couponApplied
        )
    }

    /**
     * The adapter prepares first, then payment uses the order id as it stands, either from launch
     * or from an earlier order.
     */
    override fun onBuyNowClicked() {
        bundleAdapter?.prepareForPayment()
        proceedToPayment()
    }

    /**
     * Payment is held back only when a state exists with an empty name and the launch state is
     * blank, so a null selectedState goes straight on. Request code 6009 is the one
     * onActivityResult matches.
     */
    fun proceedToPayment() {
        // Ask for the state first when none is selected and none came with the intent
        if (selectedState?.name == "" && intentStateName.trim().isBlank()) {
            showStatePicker()
            return
        }

        // The amount is couponAmount or 0, and PARAM_ID_LABEL names the id sent in PARAM_ID as
        // orderId.
        val intent = Intent(this, CommonOnlinePayActivity::class.java)
            .putExtra("PARAM_AMOUNT", couponAmount ?: 0L)
            .putExtra("PARAM_ID", orderId)
            .putExtra("PARAM_ID_LABEL", "orderId")
            .putExtra("PARAM_IS_COUPON_APPLIED", couponApplied)
            .putExtra("PARAM_COUPON_CODE", couponCode)
            .putExtra("PARAM_REDEMPTION_ID", redemptionId)
            .putExtra("PARAM_COURSE_ID", courseId.toString())
            .putExtra("PARAM_COURSE_NAME", courseOverview?.details?.name)
            .putExtra("PARAM_STATE", selectedState?.name)

        startActivityForResult(intent, 6009)
    }

    /**
     * A result with no data closes the screen. Otherwise the amount comes from the payment
     * screen's result, and the launch state is used over the picked one. Only RESULT_OK for
     * request 6009 goes on to verification with the returned payment id; any other result closes
     * the screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        intent?.getLongExtra("PARAM_AMOUNT", 0L)?.let { amount ->
            val state = if (intentStateName.isNotBlank()) intentStateName else selectedState?.name
            if (requestCode == 6009 && resultCode == Activity.RESULT_OK) {
                val paymentId = intent?.getStringExtra("PARAM_RAZORPAY_ID")
                presenter.verifyPayment(orderId!!, paymentId!!, amount, state, couponApplied, redemptionId, couponCode)
            } else {
                finish()
            }
        } ?: finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called after createOrder. The new id replaces the launch one before payment starts, and
     * payment may open the state sheet instead.
     */
    override fun onOrderCreated(orderId: String, response: String) {
        this.orderId = orderId
        proceedToPayment()
    }

    override fun onSavedStateFetched(state: States?) {
        selectedState = state
    }

    /**
     * Marks this screen's result as OK for the caller before closing.
     */
    override fun finishWithSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onBundleSelected(bundleDataModel: BaseBundleModel) {
        addBundleModel(bundleDataModel)
    }

    /**
     * Passes the chosen bundle to the adapter; selection changes come back through
     * onSelectedCoursesChanged.
     */
    fun addBundleModel(bundleDataModel: BaseBundleModel?) {
        bundleAdapter?.setBundleData(bundleDataModel)
    }

    /**
     * Only the first coupon's price details fill the price list. The submit label sets both the
     * button text and couponAmount, which later becomes the payment amount.
     */
    override fun onCouponDataReceived(couponData: CourseCouponsModel?) {
        couponData?.data?.let { data ->
            data.couponsList?.firstOrNull()?.priceDetails?.let {
                priceAdapter?.setPriceDetails(it)
            }
            data.label?.submitButton?.let {
                binding.btnSubmit.text = it.text
                couponAmount = it.value
            }
        }
    }

    /**
     * Fetches coupons again with the current selection so the price list and submit amount follow
     * the bundle; the first fetch in onCreate passed null.
     */
    override fun onSelectedCoursesChanged(selectedCourses: HashSet<Int>) {
        presenter.fetchCoupons(courseId.toString(),selectedCourses)
    }

    companion object
}
