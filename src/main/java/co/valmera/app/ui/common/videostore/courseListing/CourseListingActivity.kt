/*
 * An Android screen that lists courses with paging, search, sub-category chips and filters, all
 * fetched through the injected presenter. onCreate fills queryParams and multiSelectParams from
 * either a VIEW deep link or intent extras, then builds the toolbar, search, sub-categories,
 * course list and filter sheet. Each user action rebuilds queryParams or appliedFilters and calls
 * presenter.loadCourses: a debounced search, a chip toggle, applied filters, scrolling to the end,
 * or returning from a course. Passing true as the first argument restarts from the first page. The
 * presenter answers through onCategoriesLoaded, onFiltersLoaded and onCoursesLoaded, which fill
 * the adapters and toggle empty and indicator views. attachPresenter must run before any other
 * setup, because every later step reads the presenter.
 */
package co.valmera.app.ui.common.videostore.courseListing

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import analytics.Analytics
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import listing.CourseListingPresenter
import listing.CourseListingView
import adapters.CourseGridAdapter
import adapters.CourseItemListener
import adapters.CourseListAdapter
import config.AppConfig
import jc.ViewUtils
import genericfilter.FilterItem
import genericfilter.GenericFilterBottomSheet
import genericfilter.GenericFiltersModel
import co.valmera.app.databinding.ActivityCourseListingBinding
import utils.AppConstants
import mj.CollectionUtils
import mj.DeeplinkHandler
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class CourseListingActivity : BaseActivity(), CourseListingView, CourseItemListener {

    companion object

    @Inject
    lateinit var presenter: CourseListingPresenter<CourseListingView>

    private lateinit var binding: ActivityCourseListingBinding

    private var searchDisposable: io.reactivex.disposables.Disposable? = null

    private var searchEditText: EditText? = null
    /**
     * Query key shared by deep-link category values and the sub-category chips, so chip selection
     * overrides or restores the same parameter.
     */
    private var categoryKey = "categoryId"
    /**
     * Chip ids the user has toggled on; when this empties, the categoryId parameter falls back to
     * the deep-link set.
     */
    private var selectedSubCategoryIds = HashSet<String>()
    /**
     * Flat parameters sent with every load; set-valued entries are stored as text such as "[3,4]".
     */
    private var queryParams = HashMap<String, String>()
    /**
     * Deep-link values that held brackets or commas, kept as sets so the original categoryId can
     * be restored after chip or refresh changes.
     */
    private var multiSelectParams = HashMap<String, HashSet<String>>()
    /**
     * Filter key to serialized selection, rebuilt from filters by updateFilterState and sent with
     * every load.
     */
    private var appliedFilters = HashMap<String, String>()
    private var filtersBottomSheet: GenericFilterBottomSheet? = null
    /**
     * Filter definitions from the presenter, mutated in place by the sheet callback and by swipe
     * refresh.
     */
    val filters = arrayListOf<FilterItem>()
    private var pendingFilters = arrayListOf<FilterItem>()
    /**
     * Set when a course is opened, so the list reloads exactly once on return.
     */
    private var shouldRefreshOnResume = false
    private var useGridAdapter = false
    /**
     * True only after a deep link's query string parsed, so Back leads to the login landing
     * screen.
     */
    private var shouldReturnToLogin: Boolean = false

    /**
     * -1 stands for no tab; only replaced by a numeric extra or a deep-link value.
     */
    private var tabCategoryId: Int? = -1
    private var categoryName: String? = null
    private var queryParam: String? = ""

    private var couponName: String? = ""
    private var couponDiscount: String? = ""

    private var clickedSource: String? = null

    private var subCategoryAdapter: CourseListingAdapter? = null

    private var courseListAdapter: CourseListAdapter? = null
    private var courseGridAdapter: CourseGridAdapter? = null

    private var searchSubject: io.reactivex.subjects.PublishSubject<String>? = null

    /**
     * A null list changes nothing. With more than 10 chips the horizontal grid shows two rows,
     * otherwise one; for example 12 chips gives spanCount 2 and 4 chips gives 1.
     */
    override fun onCategoriesLoaded(subCategories: ArrayList<CategoryResponseModel.CategoryResponse>?) {
        subCategories?.let {
            if (it.size > 0) {
                binding.llSubCategories.visibility = View.VISIBLE

                subCategoryAdapter?.replaceCategories(it)

                binding.rvSubCategories.apply {
                    if (it.size > 10) {
                        if (layoutManager is StaggeredGridLayoutManager)
                            (layoutManager as StaggeredGridLayoutManager).spanCount = 2
                    } else if (layoutManager is StaggeredGridLayoutManager) {
                        (layoutManager as StaggeredGridLayoutManager).spanCount = 1
                    }
                }
            } else {
                binding.llSubCategories.visibility = View.GONE
            }
        }
    }

    fun extractQueryString(url: String?): String? {
        return if (TextUtils.isEmpty(url)) {
            null
        } else {
            if (url!!.contains("?")) {
                val splits: Array<String> = url.split("?").toTypedArray()
                splits[1]
            } else {
                null
            }
        }
    }

    /**
     * Finishing removes this listing from the back stack, so Back from login does not return here.
     */
    fun navigateToLogin2() {
        startActivity(Intent(this, LoginLandingActivity::class.java))
        finish()
    }

    fun parseQueryParams(queryString: String) {

        // The base URL is only a prefix that lets Uri parse the bare query string; a repeated key
        // yields only its first value from getQueryParameter.
        val fullUrl = "${AppConfig.baseUrl}?$queryString"
        val uri = Uri.parse(fullUrl)

        if (uri.queryParameterNames.size > 0) {
            uri.queryParameterNames.forEach { key ->
                val value = uri.getQueryParameter(key)
                if (value != null) {

                    // "categoryId=[3, 4]" is stripped of brackets and spaces, then split into the
                    // set {3,4}; a plain "a,b" is treated the same way.
                    if (value.contains("[") || value.contains(",")) {

                        val cleanedValue = value.trim()
                            .replace("[", "")
                            .replace("]", "")
                            .replace(" ", "")

                        val values = cleanedValue.split(",").toSet()

                        multiSelectParams[key] = HashSet(values)

                    } else {
                        queryParams[key] = value
                    }
                }
            }
        }

        // A non-numeric tabCategoryId throws here, which the deep-link branch of onCreate catches
        // and turns into a toast and finish.
        if (queryParams.containsKey("tabCategoryId")) {
            tabCategoryId = queryParams["tabCategoryId"]?.toInt()
        }

        // Copies each set back into queryParams as text; HashSet prints "[3, 4]", and removing
        // spaces gives "[3,4]". Element order follows the set, not the URL.
        for ((key, value) in multiSelectParams) {
            queryParams[key] = value.toString().replace(" ", "")
        }
    }

    fun setupCourseList() {
        // The first page loads with no search text, before the adapter exists; onCoursesLoaded
        // uses the safe-call adapters.
        presenter.loadCourses(true, null, queryParams, appliedFilters, null)

        if (useGridAdapter) {
            courseGridAdapter = CourseGridAdapter(this, ArrayList(), this)
            courseGridAdapter!!.setGuest(presenter.getIsGuest())
        } else {
            courseListAdapter = CourseListAdapter(this, ArrayList(), this)
            courseListAdapter!!.setGuest(presenter.getIsGuest())
        }

        binding.rvCourses.apply {
            adapter = if (useGridAdapter) courseGridAdapter else courseListAdapter
            // Both adapters use a vertical LinearLayoutManager, which the scroll listener casts
            // to.
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    val layoutManager =
                        recyclerView.layoutManager as LinearLayoutManager
                    // Holds the last visible position, not a count; with 20 items loaded and
                    // position 19 visible, 19 + 1 == 20 asks for the next page.
                    val visibleItemCount = layoutManager.findLastVisibleItemPosition()

                    recyclerView.adapter?.let { it ->
                        if (visibleItemCount + 1 == it.itemCount && !presenter.isLoading() && presenter.hasMore()) {
                            // The next page is appended (reset false) with the current search text
                            // and the same parameters and filters.
                            presenter.loadCourses(false, searchEditText?.text.toString(), queryParams, appliedFilters, null
                            )
                        }
                    }
                }
            })
        }
    }

    fun attachPresenter() {
        // Injection must precede attachView and any presenter use in onCreate.
        appComponent.inject(this)
        presenter.attachView(this)
    }

    fun setupFilters() {
        filtersBottomSheet = GenericFilterBottomSheet()
        filtersBottomSheet?.setFilterListener(object :
            GenericFilterBottomSheet.FilterListener {
            // The sheet hands back its edited list; copying it into the activity's list keeps one
            // shared filters instance for later sheet opens and refreshes.
            override fun onFiltersApplied(filters: ArrayList<FilterItem>) {
                this@CourseListingActivity.filters.clear()
                this@CourseListingActivity.filters.addAll(filters)

                updateFilterState(this@CourseListingActivity.filters)

                // Filters restart paging from the first page but keep the current search text.
                presenter.loadCourses(true, searchEditText?.text.toString(), queryParams, appliedFilters, null)
            }
        })
        // Called after the first loadCourses in setupCourseList, so that first request goes out
        // before the presenter receives this id.
        presenter.setTabCategoryId(tabCategoryId ?: -1)
    }

    fun setupSearch() {

        binding.layoutSearch.llSearch.visibility = View.VISIBLE
        searchEditText = findViewById<EditText>(R.id.et_search)

        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke is pushed trimmed; the subject is created just below, so the
                // safe call drops nothing once setup has finished.
                searchSubject?.onNext(sequence.toString().trim())
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        searchSubject = io.reactivex.subjects.PublishSubject.create()

        // The 750 ms debounce means typing "java" quickly sends one query, "java", rather than
        // four; results are delivered on the main thread because the presenter updates views.
        searchDisposable = searchSubject
            ?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(io.reactivex.schedulers.Schedulers.io())
            ?.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            ?.subscribe({ string ->

                try {
                    val eventAttributes = HashMap<String, Any?>().apply {
                        put("search_query", string)
                    }
                    Analytics.trackEvent("content_market_search_course", eventAttributes, this)
                } catch (e: Exception) {
                    CollectionUtils.logException(e)
                }

                presenter.loadCourses(true, string, queryParams, appliedFilters, null)

            }, { it.printStackTrace() })
    }

    override fun dismissProgressDialog() {
        if (binding.swipeRefreshLayout.isRefreshing)
            // The spinner is hidden 500 ms later rather than immediately, and only when it is
            // showing.
            Handler().postDelayed({ binding.swipeRefreshLayout.isRefreshing = false }, 500)
    }

    fun setupPlaceholder() {
    }

    fun setupSubCategories() {
        if (multiSelectParams.containsKey("categoryId")) {
            // The deep-link category set is handed to the presenter as preselected ids.
            multiSelectParams["categoryId"]?.let { presenter.setSelectedCategoryIds(ArrayList(it)) }
        }

        subCategoryAdapter = CourseListingAdapter(ArrayList())

        subCategoryAdapter?.setInteractionListener(object :
            CourseListingAdapter.SubCategoryClickListener {
            override fun onCategorySelected(subCategory: CategoryResponseModel.CategoryResponse) {

                subCategoryAdapter?.notifyDataSetChanged()

                // Tapping a chip toggles its id: first tap adds it, a second tap removes it.
                if (selectedSubCategoryIds.contains(subCategory.id.toString())) {
                    selectedSubCategoryIds.remove(subCategory.id.toString())
                } else {
                    selectedSubCategoryIds.add(subCategory.id.toString())
                }

                // With no chips left, the parameter reverts to the deep-link set, or is dropped if
                // none existed; otherwise chips 5 and 7 send "[5,7]".
                if (selectedSubCategoryIds.size == 0) {
                    if (multiSelectParams.containsKey(categoryKey)) {
                        multiSelectParams[categoryKey]?.let {
                            queryParams[categoryKey] = it.toString().replace(" ", "")
                        }
                    } else queryParams.remove(categoryKey)
                } else {
                    queryParams[categoryKey] = selectedSubCategoryIds.toString().replace(" ", "")
                }

                presenter.loadCourses(true, searchEditText?.text.toString(), queryParams, appliedFilters, null)
            }
        })

        binding.rvSubCategories.apply {
            adapter = subCategoryAdapter
            // Starts with two horizontal rows; onCategoriesLoaded adjusts the span to the chip
            // count.
            layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL)
        }
    }

    fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        // The default title may later be replaced by the server header in onCoursesLoaded when
        // categoryName is empty.
        if (!TextUtils.isEmpty(categoryName)) {
            supportActionBar?.setTitle(categoryName)
        } else {
            supportActionBar?.setTitle(getString(R.string.courses))
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.swipeRefreshLayout.setOnRefreshListener {
            // Refresh clears the chip selection both here and in the adapter, then restores the
            // deep-link category value.
            selectedSubCategoryIds.clear()
            subCategoryAdapter?.getSelectedIds()?.clear()
            subCategoryAdapter?.notifyDataSetChanged()
            if (multiSelectParams.containsKey(categoryKey)) {
                multiSelectParams[categoryKey]?.let {
                    queryParams[categoryKey] = it.toString().replace(" ", "")
                }
            } else queryParams.remove(categoryKey)

            appliedFilters.clear()
            // Zero for selectedMin and selectedMax marks a range filter as unset, which
            // updateFilterState reads as no range.
            filters.forEach { filter ->
                filter.selectedItems.clear()
                filter.selectedMin = 0
                filter.selectedMax = 0
            }

            updateFilterState(filters)

            // This listener starts no load directly; its only path to one is the search watcher
            // reacting to this setText.
            searchEditText?.setText("")
        }

        binding.ivFilter.setOnClickListener {
            // The sheet gets the same list instance the activity holds, so its edits act on that
            // shared list.
            filtersBottomSheet?.setFilters(filters)
            filtersBottomSheet?.show(supportFragmentManager, "GENERIC_FILTER_BOTTOM_SHEET")
        }
    }

    override fun showProgressDialog() {
        // The swipe-refresh spinner doubles as the progress indicator for every load.
        if (!binding.swipeRefreshLayout.isRefreshing)
            binding.swipeRefreshLayout.isRefreshing = true
    }

    fun updateFilterState(filters: ArrayList<FilterItem>) {
        // Reads the activity's own filters list. Chosen items become a key set such as "[a,b]". A
        // range is sent only when set and narrower than its bounds: bounds 0..5000 with 100..5000
        // chosen gives "[100,5000]", while 0..5000 or max 0 removes the key.
        this@CourseListingActivity.filters.forEach { filter ->
            if (filter.selectedItems.isNotEmpty()) {
                val values = HashSet(filter.selectedItems.keys)
                appliedFilters[filter.key] = values.toString().replace(" ", "")
            } else if (filter.type.equals("range", true)) {
                if (filter.selectedMax != 0 && (filter.selectedMin != filter.minValue || filter.selectedMax != filter.maxValue)) {
                    val query = "[${filter.selectedMin}," + "${filter.selectedMax}]"
                    appliedFilters[filter.key] = query
                } else appliedFilters.remove(filter.key)
            } else appliedFilters.remove(filter.key)
        }

        // The filter icon is tinted and the dot shown whenever any filter is applied.
        if (appliedFilters.size > 0) {
            binding.ivFilter.setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary))
            binding.viewFilterIndicator.visibility = View.VISIBLE
        } else {
            binding.ivFilter.setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.colorSecondaryText))
            binding.viewFilterIndicator.visibility = View.INVISIBLE
        }
    }

    override fun onBackPressed() {
        // After a deep link, Back opens the login landing screen, which also finishes this
        // activity; the flag is cleared afterwards.
        if (shouldReturnToLogin) {
            navigateToLogin2()
            shouldReturnToLogin = false
        } else {
            super.onBackPressed()
            ViewUtils.isNotEmpty(couponName)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCourseListingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        attachPresenter()

        useGridAdapter = ViewUtils.isTrue(presenter.dataManager.getIsGridViewEnabled())

        //Query params
        if (intent.action != null && intent.action == Intent.ACTION_VIEW) {

            // Any failure while reading the deep link, including a bad tabCategoryId, shows a
            // toast and closes the screen.
            try {
                // Users who are neither logged in nor guests are sent to login; a link without a
                // query string goes there too.
                if (!presenter.getIsLoggedIn() && !presenter.getIsGuest()) {
                    navigateToLogin2()
                } else {
                    val url = intent?.data?.toString()
                    val queryString = extractQueryString(url)
                    if (!TextUtils.isEmpty(queryString)) {
                        parseQueryParams(queryString!!)
                        shouldReturnToLogin = true
                    } else {
                        navigateToLogin2()
                    }
                }
            } catch (e: Exception) {
                CollectionUtils.logException(e)
                showToastRes(R.string.error_loading)
                finish()
                return
            }
        } else {
            // Both extras are required on the normal path, or the screen closes at once.
            if (!intent.hasExtra("PARAM_TAB_CATEGORY_ID") || !intent.hasExtra("PARAM_QUERY_PARAM")) {
                finish()
                return
            }
            queryParam = intent.getStringExtra("PARAM_QUERY_PARAM")
            // The tab id is taken only when it is all digits; otherwise it stays -1.
            if (!TextUtils.isEmpty(intent.getStringExtra("PARAM_TAB_CATEGORY_ID")) && TextUtils.isDigitsOnly(
                    intent.getStringExtra("PARAM_TAB_CATEGORY_ID")
                )
            ) {
                intent.getStringExtra("PARAM_TAB_CATEGORY_ID")?.let { tabCategoryId = it.toInt() }
            }
            categoryName = intent.getStringExtra("PARAM_TAB_CATEGORY_NAME")

            if (!TextUtils.isEmpty(queryParam)) {
                queryParam?.let { parseQueryParams(it) }
            } else {
                // Without a query string, the tab id alone scopes the list, and may be "-1".
                queryParams["tabCategoryId"] = tabCategoryId.toString()
            }
        }

        setupToolbar()


        setupSearch()

        setupSubCategories()
        setupCourseList()

        //Setup filters
        setupFilters()

        setupPlaceholder()

        // The filter icon is hidden when the marketplace is on and debug is off, or for an
        // unlinked guest with the marketplace off.
        if ((ViewUtils.isTrue(presenter.dataManager.getIsMarketplaceEnabled()) && ViewUtils.isFalse(
                presenter.dataManager.getIsDebugEnabled()
            )) || (presenter.getIsGuest() && !presenter.getIsLinked() && ViewUtils.isFalse(
                presenter.dataManager.getIsMarketplaceEnabled()
            ))
        ) {
            binding.ivFilter.visibility = View.INVISIBLE
        }

        if (intent.hasExtra("PARAM_COUPON_NAME")) {
            couponName = intent.getStringExtra("PARAM_COUPON_NAME")
            couponDiscount = intent.getStringExtra("PARAM_COUPON_DISCOUNT")
        }
        // A "PARAM_SEARCH" source opens the keyboard on the search field; any other non-empty
        // source is kept for the click analytics screen_name.
        if (intent.hasExtra("PARAM_CLICKED_SOURCE") && intent.getStringExtra("PARAM_CLICKED_SOURCE")
                .equals("PARAM_SEARCH", ignoreCase = true)
        ) {
            showKeyboard()
            searchEditText?.requestFocus()
        } else if (intent.hasExtra("PARAM_CLICKED_SOURCE") && ViewUtils.isNotEmpty(
                intent.getStringExtra("PARAM_CLICKED_SOURCE")
            )
        ) {
            clickedSource = intent.getStringExtra("PARAM_CLICKED_SOURCE")
        }


    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow goes through onBackPressed, so the deep-link return to login applies here
        // too.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the first page once after coming back from course details, keeping the search
        // text.
        if (shouldRefreshOnResume) {
            presenter.loadCourses(true, searchEditText?.text.toString(), queryParams, appliedFilters, null)

            shouldRefreshOnResume = false
        }
    }

    override fun onCourseClick(courseBaseModel: CourseBaseModel) {
        try {
            val eventAttributes = HashMap<String, Any?>().apply {
                put("course_id", courseBaseModel.id)

                courseBaseModel.name?.let {
                    put("course_name", it)
                }

                // final_amount is totalPayableAmount divided by 100, so 49900 is reported as
                // 499.0.
                put("final_amount", courseBaseModel.totalPayableAmount / 100F)
                put("course_price", courseBaseModel.price)

                // Logged-in users get PURCHASED or NEW; for others, only courses with isOwn 0 get
                // IMPORTED or NON-IMPORTED, and the rest carry no status.
                if (presenter.getIsLoggedIn()) {
                    put(
                        "course_status",
                        if (courseBaseModel.isPurchased == AppConstants.FlagValue.YES.value) "PURCHASED" else "NEW"
                    )
                } else if (courseBaseModel.isOwn == 0) {
                    put(
                        "course_status",
                        if (courseBaseModel.isReselling == AppConstants.FlagValue.YES.value) "IMPORTED" else "NON-IMPORTED"
                    )
                }
                tabCategoryId?.let { this["tab_category_id"] = it.toString() }
                categoryName?.let { this["tab_category_name"] = it.toString() }
                queryParam?.let { this["tab_query_param"] = it.toString() }
                clickedSource?.let { this["screen_name"] = it }
            }
            Analytics.trackEvent("course_overview_from_listing", eventAttributes, this)
        } catch (e: Exception) {
            CollectionUtils.logException(e)
        }

        // Set before launching details, so onResume refreshes the list on return.
        shouldRefreshOnResume = true

        val deeplinkModel = DeeplinkModel().apply {
            screen = "COURSE_DETAILS"
            paramOne = courseBaseModel.id.toString()
            paramTwo = courseBaseModel.name
            paramSource = "courseListing"
        }

        DeeplinkHandler.launch(this, deeplinkModel)
    }

    override fun onFiltersLoaded(genericFiltersModel: GenericFiltersModel) {
        // A response without data leaves filters empty and the filter row's visibility unchanged.
        filters.clear()

        genericFiltersModel.data?.filters?.let {
            if (it.size > 0) {
                binding.llFilters.visibility = View.VISIBLE
                filters.addAll(it)
            } else {
                binding.llFilters.visibility = View.GONE
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCoursesLoaded(reset: Boolean, response: CourseListModel) {
        // A reset page clears the active adapter before appending, and later pages only append.
        if (reset) {
            if (useGridAdapter) {
                courseGridAdapter?.clearCourses()
            } else {
                courseListAdapter?.clearCourses()
            }
        }

        if (useGridAdapter) {
            courseGridAdapter?.addCourses(response.courseList.courses)
        } else {
            courseListAdapter?.addCourses(response.courseList.courses)
        }

        binding.tvTotalCount.text =
            String.format(getString(R.string.courses_total_count), response.courseList.totalCount)

        // The server's category header becomes the title only when no category name came with the
        // intent.
        if (categoryName.isNullOrEmpty() && !TextUtils.isEmpty(response.courseList.categoryIdHeader))
            supportActionBar?.setTitle(response.courseList.categoryIdHeader)

        val count =
            if (useGridAdapter) courseGridAdapter?.getCourses()?.size else courseListAdapter?.getCourses()?.size
        // The empty view depends on the adapter's total after appending, not on this page's size.
        val empty = ViewUtils.isEqual(count, 0)
        if (empty) {
            binding.rvCourses.visibility = View.GONE
            binding.llNoCourses.visibility = View.VISIBLE
        } else {
            binding.rvCourses.visibility = View.VISIBLE
            binding.llNoCourses.visibility = View.GONE
        }
    }

}
