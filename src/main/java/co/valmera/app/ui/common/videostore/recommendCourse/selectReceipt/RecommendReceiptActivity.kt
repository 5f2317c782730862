/*
 * Shows a searchable, paged, filterable list of users for one course, lets the user tick
 * recipients, and returns them to the caller as the activity result. Callers build the launch
 * intent with createIntent. onCreate reads its extras, injects and attaches the presenter, then
 * wires up search, the list and the filter sheet, each of which calls into the presenter. Loaded
 * data returns through the RecommendReceiptView callbacks, which fill the adapter, the student
 * count and the filter list. The search text and filterQueries are shared by the search, paging,
 * refresh and filter-change fetches.
 */
package co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUserResponseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.databinding.ActivityRecommendReceiptBinding
import genericfilter.FilterItem
import genericfilter.GenericFilterBottomSheet
import genericfilter.GenericFiltersModel
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import recommendreceipt.RecommendPresenter
import recommendreceipt.RecommendReceiptView
import recommendreceipt.RecommendUserAdapter

@Suppress("DEPRECATION")
class RecommendReceiptActivity : BaseActivity(), RecommendReceiptView, GenericFilterBottomSheet.FilterListener {

    private lateinit var binding: ActivityRecommendReceiptBinding
    private var searchDisposable: io.reactivex.disposables.Disposable? = null
    /**
     * Receives every trimmed change of the search box text; the subscription built in setupSearch
     * debounces it before fetching.
     */
    private var searchSubject: io.reactivex.subjects.PublishSubject<String>? = null
    private var adapter: RecommendUserAdapter? = null
    private var title: String? = null
    /**
     * Search, paging and onRecommendUsersLoaded act only when this is 1; a missing extra keeps 1.
     */
    private var receiptType: Int = 1
    /**
     * Taken from each loaded response's count; -1 hides the count label.
     */
    private var studentCount: Int? = -1
    private var courseId: Int? = -1
    /**
     * Maps each filter key that has a selection to its selected keys as one string; rebuilt by
     * applyFilterIndicator and sent with every fetch except the first.
     */
    private var filterQueries = hashMapOf<String, String>()

    @Inject
    lateinit var presenter: RecommendPresenter<RecommendReceiptView>

    private var filterBottomSheet: GenericFilterBottomSheet? = null

    /**
     * Recipients already chosen by the caller, handed to the adapter's setSelected once the list
     * is built.
     */
    private var selectedUsers = arrayListOf<RecommendUser>()

    /**
     * Filter definitions from the presenter; each item's selectedItems holds the user's current
     * choices.
     */
    private var filters: ArrayList<FilterItem> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecommendReceiptBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Order matters: initData must fill title and courseId before the toolbar and the first
        // fetch read them, and setupPresenter must inject the presenter before search, list and
        // filter setup call it.
        initData()
        setupToolbar()
        setupPresenter()
        setupSearch()
        setupRecyclerView()
        setupFilterSheet()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Completing the subject ends the debounce stream, and disposing releases the
        // subscription.
        searchSubject?.onComplete()
        searchDisposable?.let { if (!it.isDisposed) it.dispose() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupToolbar() {
        binding.toolbar.run {
            // A null or empty title extra falls back to the default string resource.
            title = if (!TextUtils.isEmpty(this@RecommendReceiptActivity.title)) {
                this@RecommendReceiptActivity.title
            } else {
                getString(R.string.select_recipients)
            }
        }
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupSearch() {
        searchSubject = io.reactivex.subjects.PublishSubject.create<String>()
        binding.layoutSearch.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchSubject?.onNext(s.toString().trim())
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // A fetch runs only after 750 ms without new text, so typing "ann" quickly yields one
        // fetch for "ann". It passes refresh true and the current filterQueries, and results are
        // delivered on the main thread.
        searchSubject?.let { observer ->
            observer.debounce(750, TimeUnit.MILLISECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe({ query ->
                        if (receiptType == 1) {
                            courseId?.let {
                                presenter.fetchRecommendUsers(true, it, query, filterQueries)
                            }
                        }
                    }, {
                        it.printStackTrace()
                    }).let {
                        searchDisposable = it
                    }
        }
    }

    private fun setupRecyclerView() {
        adapter = RecommendUserAdapter(this, true)
        binding.recyclerView.let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Despite the name, this is the index of the last visible row.
                    val visibleItemCount: Int = (recyclerView.layoutManager as LinearLayoutManager)
                            .findLastVisibleItemPosition()
                    // Guards against reading the lateinit presenter before it is injected.
                    if (this@RecommendReceiptActivity::presenter.isInitialized) {
                        // With 20 items, a last visible index of 19 gives 19 + 1 == 20, so the
                        // next page is requested with refresh false, the current search text and
                        // filters; isLoadingMore and hasMorePages block repeated or past-the-end
                        // requests.
                        val total = recyclerView.adapter?.itemCount
                        // Load the next page once the last item becomes visible
                        if (visibleItemCount + 1 == total && !presenter.isLoadingMore() && presenter.hasMorePages() && receiptType == 1) {
                            courseId?.let {
                                presenter.fetchRecommendUsers(false, it, binding.layoutSearch.etSearch.text.toString().trim(), filterQueries)
                            }

                        }
                    }
                }
            })
        }

        courseId?.let {
            // First page, loaded with no search text and no filters.
            presenter.fetchRecommendUsers(false, it, "", HashMap<String, String>())
        }

        adapter?.setSelected(selectedUsers)

        binding.filterButton.setOnClickListener {
            filterBottomSheet?.setFilters(filters)
            filterBottomSheet?.show(supportFragmentManager, "GENERIC_FILTER_BOTTOM_SHEET")
        }

        // Both filter buttons open the same sheet, preloaded with the current filters so earlier
        // choices stay visible.
        binding.ivFilter.setOnClickListener {
            filterBottomSheet?.setFilters(filters)
            filterBottomSheet?.show(supportFragmentManager, "GENERIC_FILTER_BOTTOM_SHEET")
        }

        binding.swipeRefreshLayout.setOnRefreshListener {
            // Setting the text also fires onTextChanged, so the debounced search emits an empty
            // query as well.
            binding.layoutSearch.etSearch.setText("")
            // Clearing every selection and then rebuilding through applyFilterIndicator empties
            // filterQueries before the refresh fetch.
            for (filter in filters) {
                filter.selectedItems.clear()
            }
            applyFilterIndicator(filters)
            courseId?.let {
                presenter.fetchRecommendUsers(true, it, binding.layoutSearch.etSearch.text.toString(), filterQueries)
            }
            binding.swipeRefreshLayout.isRefreshing = false
            // Ticked recipients are cleared on every refresh.
            adapter?.clearSelection()
        }

        binding.btnDone.setOnClickListener {
            submitSelection()
        }

    }

    private fun submitSelection() {
        // A null adapter and an empty selection are treated alike: the screen stays open and shows
        // a message.
        val selectedRecipients = adapter?.getSelectedUsers()
        return if (selectedRecipients.isNullOrEmpty()) {
            showSnackbar(getString(R.string.please_select_atleast_one_recipient))
        } else {
            // The chosen users go back under EXTRA_SELECTED_ITEMS with RESULT_OK, and the screen
            // closes.
            Intent().run {
                putParcelableArrayListExtra(EXTRA_SELECTED_ITEMS, selectedRecipients)
                setResult(Activity.RESULT_OK, this)
                finish()
            }
        }
    }

    private fun initData() {
        // Each extra is read only when present, so missing ones keep the field defaults.
        if (intent.hasExtra(EXTRA_TYPE))
            receiptType = intent.getIntExtra(EXTRA_TYPE, -1)

        if (intent.hasExtra(EXTRA_SELECTED_ITEMS))
            // The received list is copied into a new ArrayList.
            selectedUsers = ArrayList(intent.getParcelableArrayListExtra<RecommendUser>(
                    EXTRA_SELECTED_ITEMS
            ))

        if (intent.hasExtra(EXTRA_TITLE))
            title = intent.getStringExtra(EXTRA_TITLE)

        if (intent.hasExtra(EXTRA_COURSE_ID))
            courseId = intent.getIntExtra(EXTRA_COURSE_ID, -1)
    }

    override fun onRecommendUsersLoaded(refresh: Boolean, data: RecommendUserResponseModel.RecommendUserResponse?) {
        if (receiptType == 1) {
            // Clearing the loading flag lets the scroll listener request another page.
            presenter.setLoading(false)
            // A refresh passes false to updateUsers and a next page passes true; a null response
            // or list leaves the adapter untouched.
            if (refresh) {
                data?.list?.let { adapter?.updateUsers(false, it) }
            } else {
                data?.list?.let { adapter?.updateUsers(true, it) }
            }

            studentCount = data?.count
            binding.tvStudentCount.let {
                // A count of -1 hides the label; any other value is formatted into the
                // student_count string.
                if (studentCount == -1) {
                    it.visibility = View.GONE
                } else {
                    it.visibility = View.VISIBLE
                    it.text = getString(R.string.student_count, studentCount)
                }
            }
        }
    }

    override fun showProgressDialog() {
        // The swipe refresh spinner serves as the loading indicator; the checks avoid setting a
        // state it already has.
        if (binding.swipeRefreshLayout != null && !binding.swipeRefreshLayout.isRefreshing)
            binding.swipeRefreshLayout.isRefreshing = true
    }

    override fun dismissProgressDialog() {
        if (binding.swipeRefreshLayout != null && binding.swipeRefreshLayout.isRefreshing)
            binding.swipeRefreshLayout.isRefreshing = false
    }

    override fun showError(errorMessage: String) {
        // Any error is shown and the screen is then left through back navigation.
        showSnackbar(errorMessage)
        onBackPressed()
    }

    private fun setupPresenter() {
        getAppComponent()?.inject(this)
        // attachView lets the presenter call back into this activity through RecommendReceiptView.
        presenter.attachView(this)
    }


    companion object {

        /**
         * Extra keys shared by createIntent and initData.
         */
        private const val EXTRA_TYPE = "extra_type"
        private const val EXTRA_SELECTED_ITEMS = "extra_selected_items"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_COURSE_ID = "EXTRA_COURSE_ID"

        /**
         * Launch intent for this screen; its extras are the ones initData reads.
         */
        fun createIntent(context: Context, courseId: Int, title: String, receiptType: Int, selectedItem: ArrayList<RecommendUser>): Intent {
            return Intent(context, RecommendReceiptActivity::class.java).putExtra(EXTRA_TYPE, receiptType)
                    .putExtra(EXTRA_COURSE_ID, courseId)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_SELECTED_ITEMS, selectedItem)
        }
    }

    private fun setupFilterSheet() {
        filterBottomSheet = GenericFilterBottomSheet().apply {
            // The activity listens to the sheet, so applied filters come back through
            // onFiltersApplied.
            setFilterListener(this@RecommendReceiptActivity)
        }
        // The filter definitions come back through onFiltersLoaded.
        presenter.loadFilters()
    }

    override fun onFiltersLoaded(genericFiltersModel: GenericFiltersModel) {
        // Appends to the current list; a null data or filters leaves it unchanged.
        genericFiltersModel.data?.filters?.let { filterData ->
            this.filters.addAll(filterData)
        }
    }

    fun applyFilterIndicator(filter: java.util.ArrayList<FilterItem>) {
        // Selected keys are sent as a bracketed, comma separated list without spaces
        filters.forEach {
            if (it.selectedItems.isNotEmpty()) {
                // For example, selected keys 3 and 7 print as "[3, 7]" and are sent as "[3,7]"; a
                // filter with nothing selected is removed from the queries.
                filterQueries[it.key] = it.selectedItems.keys.toString().replace(" ", "")
            } else {
                filterQueries.remove(it.key)
            }
        }
        // Any active filter tints the filter icon with the primary colour and shows the indicator.
        if (filterQueries.size > 0) {
            binding.ivFilter.setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary))
            binding.filterIndicator.visibility = View.VISIBLE
        } else {
            binding.ivFilter.setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.colorSecondaryText))
            binding.filterIndicator.visibility = View.INVISIBLE
        }
    }

    override fun onFiltersApplied(filters: ArrayList<FilterItem>) {
        // Replaces the list with the sheet's result, rebuilds the queries and refetches with
        // refresh true, using the current search text; a null courseId is sent as -1.
        this.filters.clear()
        this.filters.addAll(filters)
        applyFilterIndicator(this.filters)
        presenter.fetchRecommendUsers(true, courseId ?: -1, binding.layoutSearch.etSearch.text.toString(), filterQueries)
    }
}
