/*
 * Lets a tutor choose the students a coupon applies to, or, on the details screen, shows the
 * eligible students read-only. Students come from the presenter in pages. A refresh replaces the
 * adapter's list, and scrolling to the end appends the next page. Every fetch carries the current
 * search text and selectedFilters. Each user action (filter, search, check, uncheck, select all,
 * deselect all, submit) is appended to eventTracker, which is attached to the coupon model or sent
 * with the coupon code on submit. The presenter answers through the view callbacks, which open
 * CouponDetails on success.
 */
package co.valmera.app.ui.tutor.couponManagement.couponStudentSelection

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import java.util.concurrent.TimeUnit
import com.google.gson.JsonArray
import com.google.gson.Gson
import com.google.gson.JsonObject
import genericfilter.FilterItem
import genericfilter.GenericFilterBottomSheet
import genericfilter.GenericFiltersModel
import kotlin.math.abs
import co.valmera.app.databinding.ActivityCouponStudentSelectionBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import qg.CouponSelectionModel
import qg.CouponStudentSelectionPresenter
import qg.CouponStudentSelectionView

/**
 * Modes come from intent extras: PARAM_COUPON_BUNDLE holds the JSON of a CouponCreateModel, and
 * the flags PARAM_EDIT_COUPON, PARAM_COUPON_COURSE_EDIT and COUPON_DETAILS_SCREEN choose edit,
 * student-list edit or read-only behaviour. PARAM_COUPON_CODE is read only for student-list edit.
 */
class CouponStudentSelection : BaseActivity(), CouponStudentSelectionView,
    StudentSelectionAdapter.SelectionListener {
    private lateinit var binding: ActivityCouponStudentSelectionBinding
    private var studentAdapter: StudentSelectionAdapter? = null
    private var filterBottomSheet: GenericFilterBottomSheet? = null

    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null

    @Inject
    lateinit var presenter: CouponStudentSelectionPresenter<CouponStudentSelectionView>
    private var aboutBottomSheet: BottomSheetDialog? = null

    /**
     * Set only from the first refresh result, so it stays the unfiltered count; it caps
     * selectCount and is shown on the details screen.
     */
    private var totalStudentCount = 0
    /**
     * Goes from 0 to 1 on the first refresh and is never changed again, so it only marks whether
     * that first result has arrived.
     */
    var loadCount = 0
    /**
     * Starts equal to totalStudentCount, then takes the totalCount of each later refresh, which
     * reflects the current search and filters.
     */
    var selectedStudentCount = 0

    /**
     * Filter definitions carrying the user's picks; replaced when filters load and when the sheet
     * is applied.
     */
    var filters = ArrayList<FilterItem>()
    /**
     * Maps a filter key to a bracketed string such as "[3,9]"; it is passed to every fetch and
     * rebuilt by updateSelectedFilters.
     */
    var selectedFilters = HashMap<String, String>()

    private val gson = Gson()
    /**
     * Ordered action log of event/data objects. It is never cleared here, so it holds every action
     * since the screen opened, starting with the seed from sendInitialFilterEvent.
     */
    private var eventTracker = JsonArray()

    private var couponCreateModel: CouponCreateModel? = null
    private var searchText: String? = null
    private var isEditMode: Boolean = false
    /**
     * False only on the details screen; it must be set before setupRecyclerView copies it to the
     * adapter.
     */
    private var isSelectable: Boolean = true
    private var isCourseEdit: Boolean = false
    private var couponCode: String? = null
    private var isDetailsScreen: Boolean = false

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCouponStudentSelectionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Setup components
        injectDependencies()
        // Injection must come first because the later steps call presenter. loadStudents starts
        // the first refresh with a null search and an empty filter map. sendInitialFilterEvent
        // seeds eventTracker before any user action can be logged.
        setupToolbar()
        loadStudents()
        sendInitialFilterEvent()
        setupFilterButton()
        setupSearch()
        setupFilterSheet()

        // Gson returns null for a null JSON string, so without this extra couponCreateModel stays
        // null and buildCouponModel returns null.
        couponCreateModel = gson.fromJson(intent.getStringExtra("PARAM_COUPON_BUNDLE"),
            CouponCreateModel::class.java)
        isEditMode = intent.getBooleanExtra("PARAM_EDIT_COUPON", false)
        isDetailsScreen = intent.getBooleanExtra("COUPON_DETAILS_SCREEN", false)

        // setupToolbar already set the create title; these blocks override it in order, so when
        // flags overlap the later block wins and the details screen title is applied last.
        if (isEditMode) {
            supportActionBar?.title = getString(R.string.edit_coupon_code)
        }

        isCourseEdit = intent.getBooleanExtra("PARAM_COUPON_COURSE_EDIT", false)
        if (isCourseEdit) {
            supportActionBar?.title = getString(R.string.edit_student_list)
            binding.tvListTitle.text = getString(R.string.select_student)
            couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        }

        if (isDetailsScreen){
            binding.submitLayout.visibility = View.GONE
            binding.tvStudentList.visibility = View.VISIBLE
            binding.tvStudentList.text = getString(R.string.student_list)
            binding.selectAllLayout.visibility = View.GONE
            binding.selectionHeaderLayout.visibility = View.GONE

            isSelectable = false
            supportActionBar?.title = getString(R.string.eligible_students)
        }

        // Runs after the mode flags are read so checkboxVisible reflects isSelectable.
        setupRecyclerView()

        binding.tvSelectAll.setOnClickListener {
            onSelectAllClick(it)
        }

        binding.btnSubmit.setOnClickListener {
            onSubmitClick(it)
        }
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.create_coupon_code))
    }

    private fun injectDependencies() {
        appComponent.inject(this)
        presenter.attachView(this)
    }

    private fun setupRecyclerView() {
        // The trailing lambda is the adapter's callback for showing a student's info sheet.
        studentAdapter = StudentSelectionAdapter(this) {
            showStudentInfoSheet()
        }
        studentAdapter?.checkboxVisible = isSelectable
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(this@CouponStudentSelection)
            adapter = studentAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(rv, dx, dy)
                    val layoutManager = rv.layoutManager as LinearLayoutManager
                    val totalItemCount = rv.adapter?.itemCount
                    val lastVisible = layoutManager.findLastVisibleItemPosition()
                    // Example: with 20 items, last visible position 19 gives 20 == 20, so the next
                    // page is fetched unless a load is in flight or no pages remain. A null
                    // adapter makes totalItemCount null, so the check never matches.
                    if (lastVisible + 1 == totalItemCount && !presenter.isLoading() && presenter.hasMorePages()) {
                        presenter.fetchStudents(
                            isRefresh = false, searchText = searchText,
                            selectedFilters = selectedFilters
                        )
                    }
                }
            })
        }
    }

    private fun setupSearch() {
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The safe call drops text changes while searchSubject is still null.
                searchSubject?.onNext(s.toString().trim())
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        searchSubject = PublishSubject.create()
        // Each keystroke restarts a 750 ms timer, so typing "ann" quickly emits only "ann" once
        // typing pauses. The result is handled on the main thread and refetches from the first
        // page. After an error the subscription ends and later text changes no longer search.
        searchDisposable = searchSubject?.debounce(750, TimeUnit.MILLISECONDS)?.subscribeOn(
            Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe({ searchTerm ->
                this.searchText = searchTerm
                trackEvent("SEARCH", searchTerm)
                presenter.fetchStudents(
                    isRefresh = true, searchText = searchText,
                    selectedFilters = selectedFilters
                )
            }, { t -> t.printStackTrace() })
    }

    // Lifecycle method to clear resources
    override fun onDestroy() {
        // Disposing stops a pending debounced search from fetching after the activity is gone.
        searchDisposable?.takeIf { !(it.isDisposed) }?.dispose()
        super.onDestroy()
    }

    override fun onFiltersLoaded(genericFiltersModel: GenericFiltersModel) {
        filters.clear()
        // A null or empty filter list leaves filters empty after the clear.
        genericFiltersModel.data?.filters?.takeIf { it.size > 0 }?.let {
            filters.addAll(it)
        }
    }

    override fun onStudentsLoaded(
        isRefresh: Boolean,
        couponSelectionModel: CouponSelectionModel
    ) {
        if (isRefresh) {
            // Only the first refresh fixes the total. Later refreshes, after a search or filter
            // change, update only the selected count, so the total keeps the unfiltered figure.
            if (loadCount == 0) {
                totalStudentCount =
                    couponSelectionModel.selectionList?.totalCount ?: 0
                selectedStudentCount = totalStudentCount
                loadCount++
            } else {
                selectedStudentCount =
                    couponSelectionModel.selectionList?.totalCount ?: 0
            }

            studentAdapter?.selectedCount
            studentAdapter?.setUsers(couponSelectionModel.selectionList?.users)
            // Resetting the label means the next tap on it selects all of the newly loaded list.
            binding.tvSelectAll.text = getString(R.string.select_all)
            binding.tvListTitle.text = getString(R.string.eligible_students)

            if (isDetailsScreen) binding.tvStudentList.text = getString(R.string.student_list_num, totalStudentCount)

        } else {
            // Non-refresh results are the next page and are appended.
            studentAdapter?.addUsers(couponSelectionModel.selectionList?.users)
        }
    }


    private fun setupFilterSheet() {
        filterBottomSheet = GenericFilterBottomSheet()
        presenter.loadFilters()
        // On apply, the sheet's items replace filters, selectedFilters is rebuilt, a FILTER event
        // is logged and the list refetches from the first page.
        filterBottomSheet?.setFilterListener(object :
            GenericFilterBottomSheet.FilterListener {
            override fun onFiltersApplied(filters: ArrayList<FilterItem>) {
                this@CouponStudentSelection.filters.clear()
                this@CouponStudentSelection.filters.addAll(filters)
                updateSelectedFilters(this@CouponStudentSelection.filters)
                applyFilterMap(selectedFilters)
                presenter.fetchStudents(
                    isRefresh = true, searchText = searchText,
                    selectedFilters = selectedFilters
                )
            }
        })
    }

    /**
     * Joins names with ", ". For example, ["A","B","C"] gives "A, B, C"; a single item gives that
     * item; a null or empty list gives "".
     */
    private fun joinNames(list: ArrayList<String>?): String {
        var result = ""
        list?.apply {
            if (size == 0) return ""
            if (size == 1) return this[0] ?: ""
            if (size >= 2) {
                for (i in 0..(size - 2)) {
                    result += "${this[i]}, "
                }
            }
            result += this.get(size - 1)
        }
        return result
    }

    private fun showStudentInfoSheet() {
        // A new dialog is built on each call and filled from the adapter's selectedUserName,
        // courseNames and batchNames as they are when the adapter calls back.
        aboutBottomSheet = BottomSheetDialog(this)

        val inflater = layoutInflater
        val aboutSheetView = inflater.inflate(R.layout.coupon_about_student,
            null)
        aboutBottomSheet?.setContentView(aboutSheetView)

        val btnDismiss: Button = aboutSheetView.findViewById(R.id.cancel)
        val tvStudentName: TextView = aboutSheetView.findViewById(R.id.studentName)
        val tvCourses: TextView = aboutSheetView.findViewById(R.id.courses)
        val tvBatches: TextView = aboutSheetView.findViewById(R.id.batches)

        tvStudentName.text = studentAdapter?.selectedUserName
        tvCourses.text = joinNames(studentAdapter?.courseNames)
        tvBatches.text = joinNames(studentAdapter?.batchNames)

        btnDismiss.setOnClickListener {
            aboutBottomSheet?.dismiss()
        }

        aboutBottomSheet?.show()
    }

    private fun updateSelectedFilters(list: ArrayList<FilterItem>) {
        // Iterates the activity's filters field; after onFiltersApplied it holds the same items as
        // list. Keys in selectedFilters that are not among these filters are left untouched.
        for (filter: FilterItem in filters) {
            if (filter.selectedItems.isNotEmpty()) {
                // For example, picked keys "12" and "7" give "[12,7]" once spaces are removed;
                // element order follows the HashSet.
                val updatedValue = HashSet(filter.selectedItems.keys).toString()
                selectedFilters.put(filter.key, updatedValue.replace(" ", ""))
            } else if (filter.type.equals("range", true)) {
                // For example, bounds 0–100 with a pick of 10–50 give "[10,50]". A pick equal to
                // the full bounds, or a selectedMax of 0, removes the key so no range is sent.
                if (filter.selectedMax != 0 && (filter.selectedMin != filter.minValue || filter.selectedMax != filter.maxValue)) {
                    val filterValue = "[" + filter.selectedMin + "," + filter.selectedMax + "]"
                    selectedFilters[filter.key] = filterValue
                } else {
                    selectedFilters.remove(filter.key)
                }
            } else {
                selectedFilters.remove(filter.key)
            }
        }
    }

    /**
     * Show the dialog for skipping the student selection
     */
    private fun showSkipDialog() {
        // Not cancelable, so the user must choose either to go back to selecting or to skip.
        val builder = AlertDialog.Builder(this)
            .setMessage(getString(R.string.coupon_skip_students))
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.select_student_caps)
            ) { dialog, _ -> dismissDialog(dialog) }
            .setNegativeButton(
                getString(R.string.skip_anyway)
            ) { dialog, _ -> onSkipAnywayClick(dialog) }
        val dialog: Dialog = builder.create()
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    private fun dismissDialog(dialog: DialogInterface?) {
        dialog?.dismiss()
    }

    private fun onSkipAnywayClick(dialog: DialogInterface?) {
        // skipAnyway clears appliedFiltersUsers and logs no SUBMIT event.
        presenter.submitCoupon(buildCouponModel(true), isEditMode)
        dialog?.dismiss()
    }

    /**
     * Create the menu
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1)?.title = getString(R.string.skip)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Skip is hidden in student-list edit and on the details screen.
        menu?.findItem(R.id.option_1)?.isVisible = !isCourseEdit && !isDetailsScreen
        return true
    }

    /**
     * Handle menu item click
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.option_1 -> {
            showSkipDialog()
            true
        }
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
            super.onOptionsItemSelected(item)
        }
    }

    private fun onFilterClick(view: View?) {
        // Hands the current filters, with earlier picks, to the sheet before showing it.
        filterBottomSheet?.setFilters(this@CouponStudentSelection.filters)
        filterBottomSheet?.show(
            this@CouponStudentSelection.supportFragmentManager,
            "GENERIC_FILTER_BOTTOM_SHEET"
        )
    }

    private fun onSubmitClick(view: View) {
        // In student-list edit, a null couponCode makes the click do nothing. In other modes the
        // SUBMIT event is logged inside buildCouponModel.
        if (isCourseEdit) {
            couponCode?.let { couponCode ->
                trackEvent("SUBMIT", "true")
                presenter.updateCouponStudents(eventTracker, couponCode)
            }
        } else {
            presenter.submitCoupon(buildCouponModel(), isEditMode)
        }
    }

    override fun onCouponCreated(couponRes: CouponBaseModel?) {
        couponRes?.run {
            // Analytics map: coupon_code from the response, a fixed screen_name, and tutor_id only
            // when a tutor profile exists.
            val map: MutableMap<String, Any> = HashMap()

            this.response?.coupon?.code?.let {
                map["coupon_code"] = it
            }
            map["screen_name"] = "course"

            if(presenter.hasTutorProfile()) {
                map["tutor_id"] = presenter.userProfile.id
            }

            // Edit mode shows a toast but logs no analytics event.
            if (isEditMode) showToastRes(R.string.coupon_updated_successfully)
             else {
                showToastRes(R.string.coupon_created_successfully)
                Analytics.logEvent("coupon_created", map, this@CouponStudentSelection)
            }

            val intent = Intent(this@CouponStudentSelection, CouponDetails::class.java).apply {
                // The code comes from couponCreateModel, not the response; toString on a null code
                // yields the text "null".
                putExtra("PARAM_COUPON_CODE", couponCreateModel?.code.toString())
                putExtra("PARAM_IS_EDITABLE", true)
            }
            startActivity(intent)
        } ?: kotlin.run {
            showToastRes(R.string.something_went_wrong)
        }
    }

    override fun onCouponStudentsUpdated(couponRes: CouponBaseModel?) {
        // A null response shows the generic error toast and stays on this screen.
        couponRes?.run {
            showToast(getString(R.string.coupon_students_updated_successfully))
        val intent = Intent(this@CouponStudentSelection, CouponDetails::class.java).apply {
            putExtra("PARAM_COUPON_CODE", couponCode)
            putExtra("PARAM_IS_EDITABLE", true)
        }
            startActivity(intent)
        }?: kotlin.run {
            showToastRes(R.string.something_went_wrong)
        }
    }

    override fun onSelectedCountChanged(count: Int) { }
    private fun onSelectAllClick(view: View) {
        // The label's current text decides the direction, and each branch flips the label.
        if (binding.tvSelectAll.text.toString().contentEquals(getString(R.string.select_all))) {
            trackEvent("SELECT_ALL", "true")
            binding.tvSelectAll.text = getString(R.string.deselect_all)
            studentAdapter?.selectAll()
            // selectCount is read after selectAll has run on the adapter.
            studentAdapter?.selectedCount = this.selectCount

        } else {
            trackEvent("DESELECT_ALL", "true")
            binding.tvSelectAll.text = getString(R.string.select_all)
            // unselectedCount is read before unselectAll runs.
            studentAdapter?.selectedCount = this.unselectedCount
            studentAdapter?.unselectAll()
        }
    }

    /**
     * Mutates and returns the same model instance. A normal submit logs SUBMIT first, so the
     * attached log ends with it.
     */
    private fun buildCouponModel(skipAnyway: Boolean = false): CouponCreateModel? {
        if (skipAnyway) {
            couponCreateModel?.appliedFiltersUsers = null
        } else {
            trackEvent("SUBMIT", "true")
            couponCreateModel?.appliedFiltersUsers = eventTracker
        }
        return couponCreateModel
    }

    override fun onUserSelected(id: String) {
        trackEvent("CHECK", id)
    }

    override fun onUserDeselected(id: String) {
        trackEvent("UNCHECK", id)
    }

    /**
     * Builds a FILTER event whose data is a JSON string, not a nested object. For example,
     * courseId "[3,9]" gives courses ["3","9"] as strings.
     */
    private fun applyFilterMap(filters: HashMap<String, String>?) {
        filters?.let {
            val courseIds = parseIdList(filters["courseId"])
            val batchIds = parseIdList(filters["batchId"])
            val appDownloadIds = parseIdList(filters["appDownloadId"])
            val activityPayload = JsonObject()
            val activityPayloadData = JsonObject()
            activityPayloadData.addProperty("appDownloads", getAppDownloadsValue(appDownloadIds))
            activityPayloadData.add("courses",courseIds)
            activityPayloadData.add("batches", batchIds)
            activityPayload.addProperty("event", "FILTER")
            activityPayload.addProperty("data", activityPayloadData.toString())
            eventTracker.add(activityPayload)

        }
    }

    /**
     * Expects a bracketed value as built by updateSelectedFilters. For example, "[3,9]" becomes
     * "3,9" and then ["3","9"]; a null or empty value gives an empty array.
     */
    private fun parseIdList(ids: String?): JsonArray {
        val entityIds = JsonArray()
        if (ids.isNullOrEmpty()) {
            return entityIds
        }

        // Drops the surrounding brackets before splitting on commas
        val cleanedIds = ids.substring(1, ids.length - 1)
        val idArray = cleanedIds.split(",").toTypedArray()
        for (i in idArray.indices) {
            entityIds.add(idArray[i])
        }
        return entityIds
    }

    /**
     * Each element's toString includes its quotes, so "\"2\"" is stripped to 2. The last element
     * decides the result: "2" maps to NEW_APP_DOWNLOADS, and anything else, null or an empty array
     * maps to APP_DOWNLOADS.
     */
    private fun getAppDownloadsValue(h: JsonArray?): String {
        var result = "APP_DOWNLOADS"
        h?.forEach {
            result = it.toString().substring(1, it.toString().length - 1)
        }
        return if (result == "2") "NEW_APP_DOWNLOADS" else "APP_DOWNLOADS"
    }

    /**
     * Appends one {event, data} object to the log.
     */
    private fun trackEvent(event:String, data:String){
        val activityPayload = JsonObject()
        activityPayload.addProperty("event", event)
        activityPayload.addProperty("data", data)
        eventTracker.add(activityPayload)
    }

    /**
     * The seed event carries only appDownloads, which is APP_DOWNLOADS, with no courses or
     * batches.
     */
    private fun sendInitialFilterEvent(){
        val activityPayload = JsonObject()
        val activityPayloadData = JsonObject()
        activityPayloadData.addProperty("appDownloads", getAppDownloadsValue(null))
        activityPayload.addProperty("event", "FILTER")
        activityPayload.addProperty("data", activityPayloadData.toString())
        eventTracker.add(activityPayload)
    }

    private fun loadStudents(){
        presenter.fetchStudents(isRefresh = true, searchText = searchText,
            selectedFilters = selectedFilters)
    }

    private fun setupFilterButton(){
        binding.filterButton.setOnClickListener {
            onFilterClick(it)
        }
    }

    /**
     * Distance between the latest refresh count and the adapter's count. For example, 20 and 30
     * give 10.
     */
    private val unselectedCount: Int
        get() {
            val selectAllCount = studentAdapter?.selectedCount ?: 0
            val totalCount = selectedStudentCount
            return abs(totalCount - selectAllCount)
        }

    /**
     * Sum of the adapter's count and the refresh count, capped at the total. For example, with a
     * total of 50, 40 + 20 gives 50 and 10 + 20 gives 30.
     */
    private val selectCount: Int
        get() {
            val selectAllCount = studentAdapter?.selectedCount ?: 0
            val totalCount = selectedStudentCount
            return if ((selectAllCount + totalCount) > totalStudentCount) totalStudentCount else selectAllCount + totalCount
        }
}
