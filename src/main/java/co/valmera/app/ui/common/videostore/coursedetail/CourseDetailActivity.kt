/*
 * Shows one course's details and lets the user buy it, open its batches and download the receipt.
 * onCreate reads the course id from a deep link or the PARAM_COURSE_ID extra and asks the
 * presenter to fetch it; the presenter answers through showCourseDetails or showError.
 * showCourseDetails fills the screen and stores isPurchased, purchaseAmount and displayAmount,
 * which onBatchClicked later reads. Payment runs in CommonOnlinePayActivity under request code
 * 6009, and its result goes to presenter.verifyCoursePurchase. A finished purchase relaunches this
 * screen with PARAM_COURSE_PURCHASED so the new instance shows the success sheet.
 */
package co.valmera.app.ui.common.videostore.coursedetail

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Annotation
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.videostore.course.CourseDetailModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import com.google.android.material.bottomsheet.BottomSheetDialog
import coursedetail.CourseDetailView
import coursedetail.Presenter
import co.valmera.app.databinding.ActivityCourseDetailBinding
import androidx.core.view.ViewCompat
import javax.inject.Inject
import utils.AppConstants
import mj.CollectionUtils
import utils.DateUtils2
import utils.ImageLoader
import utils.ShareHelper
import androidx.core.content.ContextCompat

class CourseDetailActivity : BaseActivity(), CourseDetailView, CourseDetailAdapter.BatchClickListener {

    companion object

    /**
     * Inflated in onCreate; any view access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityCourseDetailBinding

    /**
     * Injected in setupPresenter, so every presenter call must come after onCreate has run it.
     */
    @Inject lateinit var presenter: Presenter<CourseDetailView>

    /**
     * Set on every showCourseDetails call; onBatchClicked uses it to choose between a plain launch
     * and a launch for result 6008.
     */
    private var isPurchased: Boolean = false
    /**
     * Copied from totalPayableAmount only when the course is not purchased; for a purchased course
     * it stays 0 on first load and is still sent as PARAM_AMOUNT.
     */
    private var purchaseAmount : Long = 0L
    /**
     * Price minus discount as a float, e.g. price 1000 and discount 200 give 800f; set only on the
     * not-purchased path.
     */
    private var displayAmount : Float = 0f
    private var adapter: CourseDetailAdapter? = null
    /**
     * -1 marks "no valid id"; onCreate closes the screen when it is still -1.
     */
    private var courseId : Int = -1

    /**
     * An empty or null url only shows a toast. Below Android 10 without permission it requests it
     * with code 69 and stops; onPermissionsGranted then clicks tvDownloadReceipt again to retry.
     */
    fun downloadReceipt(receiptUrl : String?) {

        if (!TextUtils.isEmpty(receiptUrl)) {

            // The storage permission is only needed below Android 10
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val permissions = presenter.getPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                askPermissions(69, *permissions)
            } else {
                val bundle = Bundle()
                // The url sits inside a nested Bundle under "param_bundle", not as a direct extra,
                // so these keys must match what the service reads.
                bundle.putString("param_download_url", receiptUrl)
                val intent = Intent(this, DownloadPaymentReceiptService::class.java)
                intent.putExtra("param_bundle", bundle)
                this.startService(intent)
                showToastRes(R.string.receipt_being_downloaded_check_notification)
            }
        } else {
            showToast(getString(R.string.receipt_not_generated))
        }
    }

    /**
     * A null or empty url hides the text. Otherwise annotated parts of the resource string become
     * tappable links that open termsUrl.
     */
    private fun setupTermsText(termsUrl: String?) {
        if (TextUtils.isEmpty(termsUrl)) {
            binding.tvTermsConditions.visibility = View.GONE
        } else {
            binding.tvTermsConditions.visibility = View.VISIBLE
            try {
                // The cast works only if the resource carries markup; a plain string resource
                // makes getText return a String, and the ClassCastException is caught below,
                // leaving the view visible with its old text.
                val text = getText(R.string.video_store_t_c) as SpannedString
                val s = SpannableStringBuilder(text)
                val annotations = text.getSpans(0, text.length, Annotation::class.java)

                annotations?.let {
                    if (it.isNotEmpty()) {
                        for (ann in it) {
                            // Only annotations keyed "click" become links. The span copies that
                            // annotation's range, so an annotation over characters 10 to 30 makes
                            // exactly those characters tappable.
                            if (ann.key == "click") {
                                s.setSpan(object : ClickableSpan() {
                                    override fun onClick(view: View) {
                                        CollectionUtils.openUrl(this@CourseDetailActivity, termsUrl)
                                    }

                                    override fun updateDrawState(ds: TextPaint) {
                                        super.updateDrawState(ds)
                                        ds.isUnderlineText = true
                                        ds.color = ContextCompat.getColor(this@CourseDetailActivity, R.color.link)
                                    }
                                }, text.getSpanStart(ann), text.getSpanEnd(ann), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                        }
                    }
                }

                binding.tvTermsConditions.text = s
                // Without LinkMovementMethod the ClickableSpan never receives taps; the
                // transparent highlight stops a coloured box from showing on press.
                binding.tvTermsConditions.movementMethod = LinkMovementMethod.getInstance()
                binding.tvTermsConditions.highlightColor = Color.TRANSPARENT
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Both the course button and the "check later" text only dismiss the sheet.
     */
    private fun showPurchaseSuccessSheet(courseName: String?) {
        val dialog = BottomSheetDialog(this)
        val v = layoutInflater.inflate(R.layout.layout_bottom_sheet_success_payment, null)
        val tvCourseName = v.findViewById<TextView>(R.id.tv_course_name)
        val btnCourse = v.findViewById<Button>(R.id.btn_sheet_course)
        val tvCheckLater = v.findViewById<TextView>(R.id.tv_check_later)
        tvCourseName.text = courseName
        btnCourse.setOnClickListener {
            dialog.dismiss()
        }
        tvCheckLater.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setContentView(v)
        dialog.show()
    }

    private fun setupPresenter() {
        // Injection must come before onAttach; onDestroy pairs this with onDetach.
        getAppComponent().inject(this)
        presenter.onAttach(this)
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Also sets up the toolbar. The adapter starts empty and showCourseDetails fills it, so this
     * must run before any presenter callback. Nested scrolling is off so the list does not scroll
     * on its own.
     */
    private fun setupRecyclerView() {
        setupToolbar()
        ViewCompat.setNestedScrollingEnabled(binding.rvSubCourses, false)
        adapter = CourseDetailAdapter(this, ArrayList(), courseBatchListener = this)
        binding.rvSubCourses.adapter = adapter
        binding.rvSubCourses.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    }

    /**
     * Starts a new instance with PARAM_COURSE_PURCHASED and closes this one; the new instance
     * fetches the course again and shows the success sheet.
     */
    override fun reloadAfterPurchase() {
        startActivity(Intent(this, CourseDetailActivity::class.java).putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_COURSE_PURCHASED", true))
        finish()
    }

    /**
     * Model fields marked !! throw when null: name when the purchased extra is present,
     * expiryDateType on the non-lifetime path, and batches always.
     */
    override fun showCourseDetails(model: CourseDetailModel?) {
        binding.layoutCourseDetail.visibility = View.VISIBLE
        binding.layoutBuyNow.visibility = View.VISIBLE
        binding.layoutError.errorContainer.visibility = View.GONE

        // Only the presence of the extra is checked, not its value.
        if (intent.hasExtra("PARAM_COURSE_PURCHASED")) {
            showPurchaseSuccessSheet(model!!.name)
        }
        // With no thumbnail, a dark overlay and the course name are drawn over the placeholder
        // image.
        if (TextUtils.isEmpty(model?.thumbnail)) {
            binding.flThumbnail.foreground = ColorDrawable(ContextCompat.getColor(this, R.color.shadow_black))
            binding.tvThumbnailTitle.visibility = View.VISIBLE
        } else {
            binding.flThumbnail.foreground = null
            binding.tvThumbnailTitle.visibility = View.GONE
        }

        ImageLoader.loadImage(binding.ivThumbnail, model?.thumbnail, R.drawable.course_placeholder)

        supportActionBar!!.setTitle(model?.name)
        binding.tvCourseName.text = model?.name
        binding.tvThumbnailTitle.text = model?.name

        binding.tvDescription.text = model?.description

        if (TextUtils.isEmpty(model?.description)) {
            binding.tvDescription.visibility = View.GONE
        } else {
            binding.tvDescription.visibility = View.VISIBLE
        }

        // "Read more" shows only when the trimmed length is below the original length. Its label
        // matches the current collapsed state, and a click flips the label before toggling.
        if (binding.tvDescription.getTrimLength() < binding.tvDescription.getOriginalLength()) {
            binding.tvReadMore.visibility = View.VISIBLE
        } else {
            binding.tvReadMore.visibility = View.GONE
        }
        if (binding.tvDescription.isCollapsed()) {
            binding.tvReadMore.text = getString(R.string.read_more)
        } else {
            binding.tvReadMore.text = getString(R.string.read_less)
        }
        binding.tvReadMore.setOnClickListener {
            if (binding.tvDescription.isCollapsed()) {
                binding.tvReadMore.text = getString(R.string.read_less)
            } else {
                binding.tvReadMore.text = getString(R.string.read_more)
            }
            binding.tvDescription.toggle()
        }
        // Non-lifetime validity joins the number and the name mapped from expiryDateType, e.g. 6
        // and the mapped name give "6 <name>".
        if (model?.lifetime == AppConstants.FlagValue.YES.value) {
            binding.tvValidity.text = getString(R.string.lifetime)
        } else {
            val timeTypeMap = ShareHelper.shareHelperFactory.getInstance().getExpiryTypeNames()
            binding.tvValidity.text = String.format("%d %s", model?.expiryDateValue, timeTypeMap.get(model?.expiryDateType!!))
        }

        val subCourseList = model!!.batches!!
        // Fills the sub-course count placeholder in the resource with the batch count.
        binding.tvSubCoursesCount.text = String.format(getString(R.string.sub_courses), subCourseList.size)

        // Clearing first keeps a repeated showCourseDetails call from duplicating batches.
        adapter!!.clearBatches()
        adapter!!.addBatches(model.batches!!)

        // There are three layouts. A purchased student sees the amount paid, the date and the
        // receipt link. Other purchased users see only the price breakdown. An unpurchased course
        // shows the breakdown plus the buy bar.
        if (model.isPurchased == AppConstants.FlagValue.YES.value) {
            isPurchased = true
            if (presenter.getUserType() == AppConstants.UserType2.STUDENT.value) {
                binding.layoutPurchased.visibility = View.VISIBLE
                binding.layoutPriceDetails.visibility = View.GONE
                binding.layoutBuyNow.visibility = View.GONE

                // The amount paid is computed as price minus discount, not read from
                // totalPayableAmount.
                binding.tvAmountPaid.text = String.format("%s", ShareHelper.shareHelperFactory.getInstance().formatAmount((model.price - model.discount).toString()))
                // receiptDate is parsed with a literal 'Z' in the pattern and shown in
                // DateUtils2.OUTPUT_DATE_FORMAT.
                binding.tvPurchaseDate.text = DateUtils2.convertDateFormat(model.receiptDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.OUTPUT_DATE_FORMAT)
                binding.tvDownloadReceipt.setOnClickListener {
                    downloadReceipt(model.receiptUrl)
                }
            } else {
                binding.layoutPurchased.visibility = View.GONE
                binding.layoutPriceDetails.visibility = View.VISIBLE
                binding.layoutBuyNow.visibility = View.GONE

                binding.tvPrice.text = String.format("%s", ShareHelper.shareHelperFactory.getInstance().formatAmount(model.price.toString()))
                binding.tvDiscount.text = String.format("-%s", ShareHelper.shareHelperFactory.getInstance().formatAmount(model.discount.toString()))
                binding.tvTotalAmount.text = String.format("%s", ShareHelper.shareHelperFactory.getInstance().formatAmount((model.price - model.discount).toString()))
            }
        } else {
            isPurchased = false

            binding.layoutPurchased.visibility = View.GONE
            binding.layoutPriceDetails.visibility = View.VISIBLE
            binding.layoutBuyNow.visibility = View.VISIBLE

            binding.tvPrice.text = String.format("%s", ShareHelper.shareHelperFactory.getInstance().formatAmount(model.price.toString()))
            binding.tvDiscount.text = String.format("-%s", ShareHelper.shareHelperFactory.getInstance().formatAmount(model.discount.toString()))
            binding.tvTotalAmount.text = String.format("%s", ShareHelper.shareHelperFactory.getInstance().formatAmount((model.price - model.discount).toString()))
            // The buy label formats price minus discount with 2 as the decimal count.
            binding.tvBuyNow.text = String.format(getString(R.string.buy_now_for_string), ShareHelper.shareHelperFactory.getInstance().formatAmountToDecimals((model.price - model.discount).toString(), 2))
            binding.tvBuyNow.setOnClickListener {
                // The payment screen receives totalPayableAmount, which the code does not tie to
                // the displayed price minus discount. The result arrives in onActivityResult under
                // 6009.
                startActivityForResult(Intent(this, CommonOnlinePayActivity::class.java)
                        .putExtra("PARAM_AMOUNT", model.totalPayableAmount)
                        .putExtra("PARAM_ID", courseId.toString())
                        .putExtra("PARAM_ID_LABEL", "courseId")
                        .putExtra("PARAM_COURSE_ID", model.id.toString())
                        .putExtra("PARAM_COURSE_NAME", model.name), 6009)
            }
            purchaseAmount = model.totalPayableAmount
            displayAmount = (model.price - model.discount).toFloat()
        }
        // Runs on every branch, so the terms line updates whatever the purchase state.
        setupTermsText(model.tncUrl)

        if (TextUtils.isEmpty(model.shareUrl)) {
            binding.btnShare.visibility = View.GONE
        } else {
            binding.btnShare.visibility = View.VISIBLE
        }

        // The listener is set even when the button is hidden; sharing is also gated on
        // presenter.isShareEnabled.
        binding.btnShare.setOnClickListener {
            if (presenter.isShareEnabled()) {
                ShareHelper.shareHelperFactory.getInstance().shareLink(this, model.shareUrl!!, null)
            }
        }

    }

    /**
     * Hides the content and the buy bar so only the error message is visible.
     */
    override fun showError(message: String) {
        binding.layoutCourseDetail.visibility = View.GONE
        binding.layoutBuyNow.visibility = View.GONE
        binding.layoutError.errorContainer.visibility = View.VISIBLE
        binding.layoutError.tvErrorMessage.text = message
    }

    override fun onPermissionsGranted(requestCode: Int, isGranted: Boolean) {
        // Only a denied code-69 request shows the toast; any other case clicks the receipt link,
        // which runs downloadReceipt again with the model's url.
        if (requestCode == 69 && !isGranted) {
            showToast(getString(R.string.storage_permission_required_for_download))
        } else {
            binding.tvDownloadReceipt.performClick()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 6009 passes the order id from PARAM_RAZORPAY_ID and the amount (0 when absent) to the
        // presenter; a missing id shows an error instead. An OK 6008 from the batch screen
        // relaunches this screen as purchased, like reloadAfterPurchase.
        if (requestCode == 6009 && resultCode == Activity.RESULT_OK) {
            val razorpayOrderId = data?.getStringExtra("PARAM_RAZORPAY_ID")
            val amount = data?.getLongExtra("PARAM_AMOUNT", 0L) ?: 0L
            if (razorpayOrderId != null) {
                presenter.verifyCoursePurchase(courseId, razorpayOrderId, amount)
            } else {
                showToastRes(R.string.error_occurred)
            }
        } else if (requestCode == 6008 && resultCode == Activity.RESULT_OK) {
            startActivity(Intent(this, CourseDetailActivity::class.java).putExtra("PARAM_COURSE_ID", courseId)
                    .putExtra("PARAM_COURSE_PURCHASED", true))
            finish()
        }
    }

    override fun onBackPressed() {
        // When this screen is the task root, e.g. opened straight from a link, back goes to
        // LoginLandingActivity instead of leaving the app.
        if (isTaskRoot) {
            startActivity(Intent(this, LoginLandingActivity::class.java))
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCourseDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupPresenter()
        setupRecyclerView()

        if (intent.action != null && intent.action == Intent.ACTION_VIEW) {
            // A deep link carries the course id as its third path segment
            courseId = intent?.data?.pathSegments?.getOrNull(2)?.toIntOrNull() ?: -1
            if (courseId == -1 || !presenter.isUserLoggedIn()) {
                startActivity(Intent(this, LoginLandingActivity::class.java))
                // finish() does not end onCreate, so with an id of -1 the check below also shows
                // its toast and returns.
                finish()
            }
        } else if (intent.hasExtra("PARAM_COURSE_ID")) {
            courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
        }
        // Reached with -1 when the extra is absent, the link has no usable segment, or neither
        // source applies.
        if (courseId == -1) {
            showToastRes(R.string.error_loading_try_again)
            finish()
            return
        }
        presenter.fetchCourseDetails(courseId)
    }

    override fun onDestroy() {
        // The presenter is detached before the activity is torn down.
        presenter.onDetach()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar arrow goes through onBackPressed, so the task-root rule applies here too.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBatchClicked(batchModel: CourseDetailModel.CourseDetailBatchModel) {
        // A purchased course opens the batch directly. Otherwise the batch screen gets the
        // purchase state, title and displayAmount, and opens for result 6008; an OK result reloads
        // this screen as purchased.
        if (isPurchased) {
            val intent = Intent(this, OnlineBatchDetailActivity::class.java).putExtra("PARAM_FOLDER_ID", -1)
                        .putExtra("PARAM_BATCH_CODE", batchModel.batchCode)
                        .putExtra("PARAM_BATCH_NAME", batchModel.name)
                        .putExtra("PARAM_AMOUNT", purchaseAmount)
                        .putExtra("PARAM_COURSE_ID", courseId)
            startActivity(intent)
        } else {
            startActivityForResult(Intent(this, OnlineBatchDetailActivity::class.java).putExtra("PARAM_FOLDER_ID", -1)
                    .putExtra("PARAM_BATCH_CODE", batchModel.batchCode)
                    .putExtra("PARAM_IS_PURCHASED", false)
                    .putExtra("PARAM_AMOUNT", purchaseAmount)
                    .putExtra("PARAM_TITLE", batchModel.name)
                    .putExtra("PARAM_DISPLAY_AMOUNT", displayAmount)
                    .putExtra("PARAM_COURSE_ID", courseId), 6008)
        }
    }
}
