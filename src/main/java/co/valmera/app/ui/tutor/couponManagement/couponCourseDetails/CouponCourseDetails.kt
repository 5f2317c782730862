/*
 * Shows a tutor's courses for a coupon that is being created, edited or viewed, and hands the
 * chosen courses on to the next step. The coupon draft arrives as JSON in the intent, and the
 * coupon type string decides the layout, whether checkboxes show and what the submit button does.
 * The injected presenter loads filters and pages of courses, and answers through the
 * CouponCourseView callbacks further down. Filter changes, searches, checks, unchecks, select-all
 * toggles and submits are each appended to one JSON event log, which goes out with the coupon or
 * with the course update. The presenter must be attached and the coupon type configured before the
 * list is set up and the first fetch runs.
 */
package co.valmera.app.ui.tutor.couponManagement.couponCourseDetails

import analytics.Analytics
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import coursecontract.CouponCourseView
import coursecontract.Presenter
import co.valmera.app.databinding.CouponCourseDetailsBinding
import events.CouponsRefreshEvent
import genericfilter.FilterItem
import genericfilter.GenericFilterBottomSheet
import genericfilter.GenericFiltersModel
import javax.inject.Inject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Acts as the adapter's selection listener (check, uncheck, open course) and as the presenter's
 * view for course, filter and coupon results.
 */
class CouponCourseDetails : BaseActivity(), CourseSelectionAdapter.CourseSelectionListener, CouponCourseView {

    //Dependency Injections
    @Inject
    lateinit var presenter: Presenter<CouponCourseView>

    //Internal Variables
    private var appliedFilters = HashMap<String, String>()
    /**
     * Holds the filters from onFiltersLoaded, then is overwritten with the user's choices each
     * time the filter sheet is applied, so reopening the sheet shows the last selection.
     */
    private var filterList: ArrayList<FilterItem> = ArrayList()
    /**
     * Created in setupSearchBar, and until then the text watcher's onNext is skipped by the safe
     * call.
     */
    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null


    /**
     * The last debounced search text; the paging fetch reuses it so later pages keep the same
     * query.
     */
    var searchTerm: String? = null
    /**
     * The draft decoded from PARAM_COUPON_BUNDLE; buildCouponModel changes and returns this same
     * instance.
     */
    private var couponCreateModel: CouponCreateModel? = null
    private var selectedCoupon: CouponCreateModel? = null
    private var filterBottomSheet: GenericFilterBottomSheet? = null
    private var courseAdapter: CourseSelectionAdapter? = null
    /**
     * Set by configureForCouponType and read by setupRecyclerView to decide whether checkboxes
     * show, so configuration must run first.
     */
    private var isSelectionMode = false
    /**
     * Empty when the extra is missing, in which case no branch in configureForCouponType or
     * onSubmitClicked matches.
     */
    private var couponType: String = ""
    /**
     * Sent with every course fetch; onCreate fills it with tabCategoryId "1" and an empty
     * filterId.
     */
    private var tabParams = HashMap<String, String>()
    private val gsonHelper = Gson()
    private var isEditMode = false
    private var tabCategoryId: Int? = -1
    private var tabQueryParam: String = ""
    private var tabCategoryName: String? = null
    private lateinit var binding: CouponCourseDetailsBinding
    /**
     * Ordered log of user actions; each entry has an "event" name and a "data" string, and entries
     * are only ever appended.
     */
    private var eventTracker = JsonArray()
    private var skipMenuItem: MenuItem? = null

    //Course listing
    private var minPriceRange = "0"
    /**
     * Upper price bound used when the price filter is rebuilt in configureForCouponType;
     * onFiltersLoaded may replace it with the top of the server's price options.
     */
    private var maxPriceRange = "2000000"
    /**
     * Set from PARAM_COUPON_COURSE_EDIT; when true, the adapter's minimum price comes from the
     * intent instead of the draft.
     */
    private var isCourseEdit = false
    private var minimumCartValue: Float? = null
    private var couponCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = CouponCourseDetailsBinding.inflate(this.layoutInflater)
        setContentView(binding.root)

        initPresenter();
        setupToolbar();

        // Gson returns null for a null string, so a missing bundle leaves the draft null and skips
        // the price setup below.
        couponCreateModel =
            gsonHelper.fromJson(intent.getStringExtra("PARAM_COUPON_BUNDLE"), CouponCreateModel::class.java)
        couponType = intent.getStringExtra("PARAM_COUPON_TYPE") ?: ""

        couponCreateModel?.let {
            // The minimum cart value is truncated to whole units, for example 499.99 becomes
            // "499", giving priceRange "[499,2000000]".
            minPriceRange = it.getMinimumCartValueAllowed().toInt().toString()
            appliedFilters["priceRange"] = "[$minPriceRange,2000000]"
            // Also logs the initial price range as a FILTER event before the user has done
            // anything.
            sendPriceFilter(minPriceRange)
        }

        isEditMode = intent.getBooleanExtra("PARAM_EDIT_COUPON", false)
        if (isEditMode) supportActionBar?.setTitle(getString(R.string.edit_coupon_code))

        isCourseEdit = intent.getBooleanExtra("PARAM_COUPON_COURSE_EDIT", false)
        if (isCourseEdit) {
            supportActionBar?.setTitle(getString(R.string.edit_course_list))
            // Read as a float with 0 as the default; setupRecyclerView passes it to the adapter as
            // the minimum price.
            minimumCartValue = intent.getFloatExtra("PARAM_MINIMUM_CART_VALUE", 0f)
            couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        }

        // Must run before setupRecyclerView, which reads isSelectionMode and sends appliedFilters
        // with the first fetch.
        configureForCouponType(couponType)
        setupRecyclerView()
        setupFilterClick()
        setupSearchBar()
        // Creates the sheet and requests the filter list; the result comes back through
        // onFiltersLoaded.
        setupFilterSheet()

        tabParams["tabCategoryId"] = "1"
        tabParams["filterId"] = ""
        binding.btnSubmit.setOnClickListener(this::onSubmitClicked)
    }

    /**
     * Private types serialize the coupon and move on to student selection, public types create the
     * coupon here, and the course-edit type sends only the event log. Any other type does nothing.
     */
    private fun onSubmitClicked(view: View) {
        when (couponType) {
            "PRIVATE_STUDENT_SPECIFIC_COURSES", "PRIVATE_STUDENT_ALL_COURSES" -> {
                val intent = Intent(this, CouponStudentSelection::class.java)
                selectedCoupon = buildCouponModel()
                intent.putExtra("PARAM_COUPON_BUNDLE", gsonHelper.toJson(selectedCoupon))
                intent.putExtra("PARAM_EDIT_COUPON", isEditMode)
                startActivity(intent)
            }
            "PUBLIC_STUDENT_SPECIFIC_COURSES" -> presenter.createCoupon(buildCouponModel(), isEditMode)
            "PUBLIC_STUDENT_ALL_COURSES" -> presenter.createCoupon(buildCouponModel(), isEditMode)
            "SPECIFIC_COURSE_EDIT" -> {
                // Nothing is sent without a coupon code; SUBMIT is logged here because this path
                // does not go through buildCouponModel.
                couponCode?.let {
                    sendTrackingEvent("SUBMIT", "true")
                    presenter.updateCouponCourses(eventTracker, it)
                }
            }
        }
    }

    private fun onFilterClicked(view: View) {
        filterBottomSheet?.setFilters(filterList)
        filterBottomSheet?.show(supportFragmentManager, "GENERIC_FILTER_BOTTOM_SHEET")
    }

    /**
     * Types are matched by prefix in the order written, and the first match wins; each branch sets
     * the submit label, the select-all wiring and isSelectionMode.
     */
    private fun configureForCouponType(couponType: String) {
        when {
            // Read-only listing of eligible courses: submit and selection controls are hidden and
            // checkboxes are off.
            couponType.startsWith("COUPON_DETAILS_SCREEN") -> {
                binding.layoutSubmit.setVisibility(View.GONE)
                binding.layoutSelectAll.setVisibility(View.GONE)
                binding.layoutSelectCourses.setVisibility(View.GONE)
                isSelectionMode = false
                supportActionBar?.setTitle(getString(R.string.eligible_courses))

                // Replaces any price filter set in onCreate with one built from this string extra,
                // falling back to "0".
                minPriceRange = intent.getStringExtra("PARAM_MINIMUM_CART_VALUE") ?: "0"
                appliedFilters.clear()
                appliedFilters["priceRange"] = "[$minPriceRange,$maxPriceRange]"
                sendPriceFilter(minPriceRange)
            }
            couponType.startsWith("PUBLIC_STUDENT_ALL_COURSES") -> {
                binding.btnSubmit.setText(getString(R.string.finish))
                binding.layoutSelectAll.setVisibility(View.GONE)
                isSelectionMode = false
            }

            // Course-list edit for an existing coupon: checkboxes on, select-all wired, and the
            // price filter rebuilt from the intent like the details screen.
            couponType.startsWith("SPECIFIC_COURSE_EDIT") -> {
                binding.btnSubmit.setText(getString(R.string.finish))
                binding.tvCourseHeader.setText(getString(R.string.all_courses))
                binding.tvCourseSubHeader.setVisibility(View.GONE)

                minPriceRange = intent.getStringExtra("PARAM_MINIMUM_CART_VALUE") ?: "0"
                binding.tvSelectAll.setOnClickListener(::onSelectAllClickedEdit)
                isSelectionMode = true

                appliedFilters.clear()
                appliedFilters["priceRange"] = "[$minPriceRange,$maxPriceRange]"
                sendPriceFilter(minPriceRange)
            }
            couponType.startsWith("PRIVATE_STUDENT_ALL_COURSES") -> {
                binding.btnSubmit.setText(getString(R.string.label_next))
                binding.layoutSelectAll.setVisibility(View.GONE)
                isSelectionMode = false
            }
            couponType.startsWith("PUBLIC_STUDENT_SPECIFIC_COURSES") -> {
                binding.btnSubmit.setText(getString(R.string.finish))
                binding.tvCourseHeader.setText(getString(R.string.all_courses))
                binding.tvCourseSubHeader.setVisibility(View.GONE)
                binding.tvSelectAll.setOnClickListener(::onSelectAllClickedPublic)
                isSelectionMode = true
            }
            couponType.startsWith("PRIVATE_STUDENT_SPECIFIC_COURSES") -> {
                binding.btnSubmit.setText(getString(R.string.label_next))
                binding.tvCourseHeader.setText(getString(R.string.all_courses))
                binding.tvCourseSubHeader.setVisibility(View.GONE)
                binding.tvSelectAll.setOnClickListener(::onSelectAllClickedPrivate)
                isSelectionMode = true
            }
        }
    }

    /**
     * The label text serves as the toggle state: if it reads select_all, everything is selected
     * and the label flips; otherwise the count is reset to 0 and the selection cleared. Each
     * choice is logged.
     */
    private fun onSelectAllClickedEdit(view: View) {
        if (binding.tvSelectAll.text.toString() == getString(R.string.select_all)) {
            sendTrackingEvent("SELECT_ALL", "true")
            binding.tvSelectAll.setText(getString(R.string.deselect_all))
            courseAdapter?.selectAll()
        } else {
            sendTrackingEvent("DESELECT_ALL", "true")
            binding.tvSelectAll.setText(getString(R.string.select_all))
            courseAdapter?.setSelectedCount(0)
            courseAdapter?.clearSelection()
        }
    }

    /**
     * Same toggle and logging as the edit handler, wired for public specific-course coupons.
     */
    private fun onSelectAllClickedPublic(view: View) {
        if (binding.tvSelectAll.text.toString() == getString(R.string.select_all)) {
            sendTrackingEvent("SELECT_ALL", "true")
            binding.tvSelectAll.setText(getString(R.string.deselect_all))
            courseAdapter?.selectAll()
        } else {
            sendTrackingEvent("DESELECT_ALL", "true")
            binding.tvSelectAll.setText(getString(R.string.select_all))
            courseAdapter?.setSelectedCount(0)
            courseAdapter?.clearSelection()
        }
    }

    /**
     * Same toggle and logging as the edit handler, wired for private specific-course coupons.
     */
    private fun onSelectAllClickedPrivate(view: View) {
        if (binding.tvSelectAll.text.toString() == getString(R.string.select_all)) {
            sendTrackingEvent("SELECT_ALL", "true")
            binding.tvSelectAll.setText(getString(R.string.deselect_all))
            courseAdapter?.selectAll()
        } else {
            sendTrackingEvent("DESELECT_ALL", "true")
            binding.tvSelectAll.setText(getString(R.string.select_all))
            courseAdapter?.setSelectedCount(0)
            courseAdapter?.clearSelection()
        }
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.create_coupon_code))
    }

    /**
     * The adapter starts empty and fills through onCoursesLoaded. Its minimum price comes from the
     * intent in course-edit mode and otherwise from the draft, which may be null when no draft was
     * passed.
     */
    private fun setupRecyclerView() {
        courseAdapter =
            CourseSelectionAdapter(this, arrayListOf(), this)
        courseAdapter?.setCheckboxVisible(isSelectionMode)
        if (isCourseEdit) {
            minimumCartValue?.let { courseAdapter?.setMinPrice(it) }
        } else courseAdapter?.setMinPrice(
            couponCreateModel?.getMinimumCartValueAllowed()
        )

        // First page request; it goes out as soon as the adapter exists, before the list view is
        // wired.
        presenter.fetchCourses(false, searchTerm, tabParams, appliedFilters, null)
        binding.rvCourses.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = courseAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val lastVisibleItemPos = linearLayoutManager.findLastVisibleItemPosition()

                    // Loads the next page once the last item is visible, for example with 20 items
                    // and the last visible index 19, because 19 + 1 == 20. It skips while a
                    // request is in flight or when the presenter reports no more courses.
                    if (lastVisibleItemPos + 1 == recyclerView.adapter?.itemCount && !presenter.isLoading() &&
                        presenter.hasMoreCourses()
                    ) {
                        presenter.fetchCourses(false, searchTerm, tabParams, appliedFilters, null)
                    }
                }
            })
        }
    }

    private fun setupFilterClick() {
        binding.layoutFilter.setOnClickListener(this::onFilterClicked)
    }

    /**
     * On apply, the sheet's items replace filterList, appliedFilters is rebuilt from them, a
     * FILTER event is logged, and the list is fetched again with the fresh flag set.
     */
    private fun setupFilterSheet() {
        filterBottomSheet = GenericFilterBottomSheet()
        filterBottomSheet?.setFilterListener(object : GenericFilterBottomSheet.FilterListener {
            override fun onFiltersApplied(filTerList: ArrayList<FilterItem>) {
                filterList.clear()
                filterList.addAll(filTerList)

                applyFilterSelections(filterList)

                sendFilterMapData(appliedFilters)

                presenter.fetchCourses(true, searchTerm, tabParams, appliedFilters, null)
            }
        })
        // The 1 matches the tabCategoryId "1" used in tabParams and in the logged events.
        presenter.fetchFilters(1)
    }


    private fun setupSearchBar() {
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke pushes the trimmed text; the debounce below passes on only text
                // that has stayed unchanged for 750 ms.
                searchSubject?.onNext(s.toString().trim())
            }

            override fun afterTextChanged(p0: Editable?) {}
        })

        //search handling
        searchSubject = PublishSubject.create()
        // Results are handled on the main thread, where they set searchTerm, log a SEARCH event
        // and refetch from the first page. An error is only printed, and it ends this
        // subscription.
        searchDisposable = searchSubject?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({
                val event: MutableMap<String, String?> = HashMap()
                event["ACTION"] = "Courses Search"
                event["searchTerm"] = it
                searchTerm = it
                sendTrackingEvent("SEARCH", it)
                if (tabCategoryId != null) event["tabCategoryId"] = tabCategoryId.toString()
                if (tabCategoryName != null) event["tabCategoryName"] = tabCategoryName.toString()
                if (tabQueryParam != null) event["tabQueryParam"] = tabQueryParam.toString()

                presenter.fetchCourses(true, it, tabParams, appliedFilters, null)
            }, { it.printStackTrace() })
    }

    /**
     * Logs a FILTER event whose data is the JSON text of an inner object, for example
     * {"tabCategoryId":"1","priceRange":"[499,2000000]"}. The upper bound here is always 2000000,
     * not maxPriceRange.
     */
    private fun sendPriceFilter(minPriceRangeNew: String) {
        val filterEvent = JsonObject()
        filterEvent.addProperty("event", "FILTER")

        val dataEvent = JsonObject()
        dataEvent.addProperty("tabCategoryId", "1")
        dataEvent.addProperty("priceRange", "[$minPriceRangeNew,2000000]")
        filterEvent.addProperty("data", dataEvent.toString())

        eventTracker.add(filterEvent)
    }
    /**
     * Logs the whole current filter map as one FILTER event, with the data stored as JSON text
     * like sendPriceFilter.
     */
    private fun sendFilterMapData(filtersMap: HashMap<String, String>?) {
        val filterEvent = JsonObject()
        filterEvent.addProperty("event", "FILTER")

        val dataEvent = JsonObject()
        dataEvent.addProperty("tabCategoryId", "1")
        filtersMap?.forEach() {
            // Drops the first and last character to strip the brackets, so "[3,7]" becomes "3,7".
            // This relies on every value being bracketed, as applyFilterSelections and onCreate
            // write them.
            val value = it.value.substring(1, it.value.length - 1)
            dataEvent.addProperty(it.key, value)
        }
        filterEvent.addProperty("data", dataEvent.toString())

        eventTracker.add(filterEvent)
    }

    /**
     * Generic log entry whose data is a plain string, such as a course id, a search term or
     * "true".
     */
    private fun sendTrackingEvent(event: String, data: String) {
        val filterEvent = JsonObject()
        filterEvent.addProperty("event", event)
        filterEvent.addProperty("data", data)

        eventTracker.add(filterEvent)
    }

    /**
     * Injection has to happen before onAttach, and both before any presenter call in onCreate.
     */
    private fun initPresenter() {
        getAppComponent().inject(this)
        presenter.onAttach(this)
    }

    /**
     * Logs the course id as CHECK; the adapter keeps the selection itself.
     */
    override fun onCourseSelected(id: String) {
        sendTrackingEvent("CHECK", id)
    }

    override fun onCourseDeselected(id: String) {
        sendTrackingEvent("UNCHECK", id)
    }

    /**
     * The target activity is named by a string, so a wrong name only fails when the intent is
     * started.
     */
    override fun onViewCourseDetails(courseBaseModel: CourseBaseModel) {
        startActivity(
            Intent().setClassName(this, "co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity")
                .putExtra(
                    "PARAM_COURSE_NAME",
                    courseBaseModel.name
                ).putExtra(
                    "PARAM_COURSE_ID",
                    courseBaseModel.id
                )
        )
    }

    /**
     * Reuses a one-item menu and relabels its only option as Skip.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        skipMenuItem = menu.findItem(R.id.option_1)
        skipMenuItem?.title = getString(R.string.skip)
        return true
    }

    /**
     * The Skip option shows only for the two specific-course types; this local shadows the field
     * of the same name.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val skipMenuItem = menu?.findItem(R.id.option_1)
        if (couponType == "PRIVATE_STUDENT_SPECIFIC_COURSES" || couponType == "PUBLIC_STUDENT_SPECIFIC_COURSES") {
            skipMenuItem?.setVisible(true)
        } else {
            skipMenuItem?.setVisible(false)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.option_1 -> {
                showSkipDialog(couponType)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Cannot be dismissed by tapping outside, so the user must choose. Assign just closes the
     * dialog; Skip builds the coupon with no course log and goes on as submit would.
     */
    private fun showSkipDialog(couponTypeIntent: String) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.coupon_skip_courses))
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.assign_courses)
            ) { dialog, _ ->
                run {
                    dialog?.dismiss()
                }
            }
            .setNegativeButton(
                getString(R.string.skip_anyway)
            ) { dialog, _ ->
                run {
                    if (couponTypeIntent == "PRIVATE_STUDENT_SPECIFIC_COURSES") {
                        val intent = Intent(this, CouponStudentSelection::class.java)
                        selectedCoupon = buildCouponModel(true)
                        intent.putExtra("PARAM_COUPON_BUNDLE", gsonHelper.toJson(selectedCoupon))
                        intent.putExtra("PARAM_EDIT_COUPON", isEditMode)
                        startActivity(intent)
                    } else presenter.createCoupon(buildCouponModel(true), isEditMode)
                    dialog?.dismiss()
                }
            }
            .create()
            .apply { if (!isShowing) show() }
    }

    /**
     * Skipping sets the course payload to null and logs nothing; otherwise SUBMIT is appended and
     * the whole event log is attached. It returns the same draft instance, or null if there is
     * none.
     */
    private fun buildCouponModel(isSkip: Boolean = false): CouponCreateModel? {
        if (isSkip) {
            couponCreateModel?.setAppliedFiltersCourses(null)
        } else {
            sendTrackingEvent("SUBMIT", "true")
            couponCreateModel?.setAppliedFiltersCourses(eventTracker)
        }
        return couponCreateModel
    }

    /**
     * A null result shows an error toast. On success, the analytics event is sent only for new
     * coupons and tutor_id only when logged in, the refresh event is posted on the app's event
     * bus, and the coupon's details screen opens.
     */
    override fun onCouponCreated(couponBaseModel: CouponBaseModel?) {
        couponBaseModel?.let {
            val extras: MutableMap<String, Any?> = HashMap()
            // Kotlin's toString on a null code gives the text "null", which would then be sent as
            // the code.
            extras["coupon_code"] = couponCreateModel?.getCode().toString()
            extras["screen_name"] = "course"
            if (presenter.isLoggedIn()) extras["tutor_id"] = presenter.dataManager.getTutorId()
            if (isEditMode) {
                showToast(getString(R.string.coupon_updated_successfully))
            } else {
                Analytics.logEvent("coupon_created", extras, this)
                showToast(getString(R.string.coupon_created_successfully))
            }

            (this@CouponCourseDetails.applicationContext as ValmeraApplication).getEventBus()
                .post(CouponsRefreshEvent())
            val intent = Intent(this, CouponDetails::class.java)
            intent.putExtra("PARAM_COUPON_CODE", couponCreateModel?.getCode().toString())
            intent.putExtra("PARAM_IS_EDITABLE", true)
            startActivity(intent)
        } ?: showToast(getString(R.string.something_went_wrong))
    }

    /**
     * The parameter shadows the draft field but is the server result; the code passed on comes
     * from the intent extra.
     */
    override fun onCouponUpdateSuccess(couponCreateModel: CouponBaseModel?) {
        couponCreateModel?.let {
            showToast(getString(R.string.coupon_course_updated))
            val intent = Intent(this, CouponDetails::class.java)
            intent.putExtra("PARAM_COUPON_CODE", couponCode)
            intent.putExtra("PARAM_IS_EDITABLE", true)
            startActivity(intent)
        } ?: showToastRes(R.string.something_went_wrong)
    }

    /**
     * Loops over the field filterList, which onFiltersApplied has just filled with the same items.
     * Chosen options become a bracketed key set, for example {3,7} becomes "[3,7]" once spaces are
     * removed, with HashSet order not fixed. Filters with no choice have their key removed.
     */
    private fun applyFilterSelections(filterList: ArrayList<FilterItem>) {
        var isFilterSelected = false
        for (filter in this@CouponCourseDetails.filterList) {
            if (filter.getSelectedItems().isNotEmpty()) {
                val valuesList = HashSet(filter.getSelectedItems().keys)
                appliedFilters[filter.getKey()] = valuesList.toString().replace(" ", "")
                isFilterSelected = true
            } else if (filter.getType().equals("range", ignoreCase = true)) {
                // A range whose selected maximum is 0, or whose selection covers the full
                // min-to-max span, counts as unset and is dropped.
                if (filter.getSelectedMax() == 0) {
                    appliedFilters.remove(filter.getKey())
                    continue
                }
                if (filter.getSelectedMin() == filter.getMinValue() && filter.getSelectedMax() == filter.getMaxValue()) {
                    appliedFilters.remove(filter.getKey())
                    continue
                }

                //Case: min-max range filter is selected in the same category
                val value = "[" + filter.getSelectedMin() + "," + filter.getSelectedMax() + "]"
                isFilterSelected = true
                appliedFilters[filter.getKey()] = value
            } else {
                appliedFilters.remove(filter.getKey())
            }
        }

        // The filter icon is tinted and its dot shown only when at least one filter is active.
        if (isFilterSelected) {
            binding.ivFilter.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary))
            binding.ivFilterIndicator.setVisibility(View.VISIBLE)
        } else {
            binding.ivFilter.setColorFilter(ContextCompat.getColor(this, R.color.colorSecondaryText))
            binding.ivFilterIndicator.setVisibility(View.INVISIBLE)
        }
    }

    /**
     * A fresh result resets the select-all label and replaces the list, or shows the empty layout
     * for zero courses; a null list changes nothing. A later page is appended.
     */
    override fun onCoursesLoaded(isFresh: Boolean, content: CourseListModel) {
        if (isFresh) {
            binding.tvSelectAll.text = getString(R.string.select_all)
            if (content.courseList.courses != null) {
                if (content.courseList.courses!!.size > 0) {
                    binding.rvCourses.setVisibility(View.VISIBLE)
                    binding.layoutNoCourses.setVisibility(View.GONE)
                    courseAdapter?.updateCourseList(content.courseList.courses)
                } else {
                    binding.rvCourses.setVisibility(View.GONE)
                    binding.layoutNoCourses.setVisibility(View.VISIBLE)
                }
            }
        } else courseAdapter?.addCourses(content.courseList.courses)
    }

    override fun onFiltersLoaded(filtersResponseModel: GenericFiltersModel) {
        filterList.clear()

        // Any earlier filters are cleared above, so a response with no data leaves the list empty.
        if (filtersResponseModel.getData() != null && filtersResponseModel.getData()!!.getFilters() != null) {
            val responseFilterList = filtersResponseModel.getData()!!.getFilters()

            if (responseFilterList!!.size > 0) {
                filterList.addAll(responseFilterList)
            }

            try {
                // Only the first PRICE RANGE filter is read; the return leaves onFiltersLoaded
                // itself, because forEach is inline.
                responseFilterList.forEach {
                    if (it.getTitle().equals("PRICE RANGE", ignoreCase = true)) {
                        it.getOptions()?.let { options ->
                            maxPriceRange = options[options.size - 1].name.split(",").last()
                        }
                        return
                    }
                }
            } catch (e: Exception) {
                // Any failure, for example an empty options list giving index -1, restores the
                // default upper bound.
                maxPriceRange = "2000000"
            }
        }
    }


    /**
     * Disposing stops debounced search results from reaching this activity after it is destroyed.
     */
    override fun onDestroy() {
        searchDisposable?.let {
            if (!it.isDisposed) it.dispose()
        }
        super.onDestroy()
    }

    companion object
}
