/*
 * Lets the user pick live courses from a paged, searchable list and returns the picks to the
 * calling screen. onCreate reads an entity id and a preselected course list from the intent. It
 * then wires search, builds the adapter, sends the first fetch and observes the view model's
 * results. Search text and scrolling to the bottom both call fetchCourses, which sends the ids
 * currently selected in the adapter. Each SUCCESS result is handed to the adapter. Done collects
 * the selected adapter rows and finishes with RESULT_OK.
 */
package co.valmera.app.ui.common.liveClasses.courseList

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.courseList.CourseListModel
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import co.valmera.app.ui.base.BaseActivity
import d9.ResourceStatus
import extensions.isInvalidId
import jc.isTrue
import extensions.isValidId
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import co.valmera.app.databinding.CourseListLiveBinding
import ya.CourseListLiveViewModel

class CourseListLiveActivity : BaseActivity(), CourseListLiveAdapter.CourseSelectionListener {

    private lateinit var binding: CourseListLiveBinding
    /**
     * Preselected courses from the intent; set to an empty list when the extra is absent, so later
     * reads only need a safe call.
     */
    private var courseList: ArrayList<LiveCourseModel>? = null
    /**
     * Stays -1 when the caller sends no PARAM_ENTITY_ID; it is also passed to the adapter.
     */
    private var entityId: Int = -1

    private lateinit var viewModel: CourseListLiveViewModel
    private lateinit var courseListLiveAdapter: CourseListLiveAdapter

    private val initialPage: Int = 1

    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CourseListLiveBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupViewModel()
        setupToolbar()

        // These values must be read before setupRecyclerView, which builds the adapter with
        // entityId and seeds the first fetch from courseList.
        entityId = intent.getIntExtra("PARAM_ENTITY_ID", -1)
        intent.apply {
            if (hasExtra("PARAM_COURSE_LIST")) {
                courseList = getParcelableArrayListExtra("PARAM_COURSE_LIST")
                // Done starts enabled only when courses arrive preselected; otherwise
                // onCourseSelectionChanged enables it.
                binding.btnDone.isEnabled = !courseList.isNullOrEmpty()
            }
        }

        if (courseList == null) {
            courseList = arrayListOf()
        }
        setupSearch()
        setupRecyclerView()
        observeViewModel()

        binding.btnDone.setOnClickListener(this::onDoneClicked)
    }


    private fun onDoneClicked(v: View) {
        // A Toast is shown and the screen stays open if nothing is selected.
        val selectedCourses = getSelectedCourses()
        if (selectedCourses.isEmpty()) {
            Toast.makeText(this, getString(R.string.select_at_least_one_course_msg), Toast.LENGTH_SHORT).show()
            return;
        }
        val intent = Intent().apply {
            putParcelableArrayListExtra("PARAM_COURSE_LIST", selectedCourses)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun onSearchIconClicked(v: View) {
        binding.layoutSearch.run {
            if (searchView.isIconified) {
                searchTitle.visibility = View.GONE
                searchView.isIconified = false
            }
        }
    }

    private fun onSearchViewClicked(v: View) {
        binding.layoutSearch.run {
            if (searchView.isIconified) {
                searchTitle.visibility = View.GONE
                searchView.isIconified = false
            }
        }
    }

    /**
     * Registered as the search-click listener, so it fires when the SearchView expands and hides
     * the title to make room.
     */
    private fun onSearchCloseClicked(v: View?) {
        binding.layoutSearch.searchTitle.visibility = View.GONE
    }

    private fun onSearchFocusChanged(view: View?, bool: Boolean) {
        binding.layoutSearch.run {
            // Only on focus loss with an empty query does the view collapse and the title return;
            // a typed query keeps it expanded.
            if (!bool) {
                if (searchView.query.toString().length == 0) {
                    searchView.onActionViewCollapsed()
                    searchTitle.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun onNavigateBack(v: View) {
        onBackPressed()
    }

    override fun onCourseSelectionChanged(liveCourseModel: LiveCourseModel, i: Int, bool: Boolean) {
        // Done is only ever switched on here, never back off, even if every course is later
        // deselected.
        if (!binding.btnDone.isEnabled) {
            binding.btnDone.isEnabled = true
        }
    }

    override fun onCourseRemoved(i: Int) {
    }

    override fun onCourseAdded(i: Int) {
    }

    private fun fetchCourses(isInitialFetch:Boolean) {
        val selectedCourseIds = getSelectedCourseIds(isFromAdapter = true)
        // The same initialPage constant is passed on every call, including scroll-triggered loads.
        viewModel.fetchCourseList(isInitialFetch, selectedCourseIds, initialPage)
    }

    override fun getSelectedCount(): Int? {
        return null
    }

    /**
     * isFromAdapter picks the source, either the adapter's loaded rows or the intent's preselected
     * list. In both cases the adapter's getSelectedIds are appended afterwards, so the adapter
     * must already exist.
     */
    private fun getSelectedCourseIds(isFromAdapter: Boolean): ArrayList<Int> {
        val selectedCourseIds = ArrayList<Int>()
        if (isFromAdapter) {
            courseListLiveAdapter.getCourses().forEach {
                if (it.isSelected.isTrue()) {
                    it.courseId?.let { selectedCourseIds.add(it.toInt()) }
                }
            }
        } else {
            courseList?.forEach { it ->
                if (it.isSelected.isTrue()) {
                    it.courseId?.let { selectedCourseIds.add(it.toInt()) }
                }
            }
        }
        selectedCourseIds.addAll(courseListLiveAdapter.getSelectedIds())
        return selectedCourseIds
    }

    private fun getSelectedCourses(): ArrayList<LiveCourseModel> {
        // Keyed by course id so each id yields at most one course, while keeping insertion order.
        val selectedCourses = LinkedHashMap<Int, LiveCourseModel>()
        courseListLiveAdapter.getCourses().forEach {
            // A null courseId becomes -1 and is skipped when isInvalidId holds for it.
            val key = it.courseId ?: -1
            if (key.isInvalidId()) {
                // skip invalid course
            } else {
                // The last row with a given id decides: an earlier entry is removed and re-added
                // only if this row is selected. For rows [id 5 selected, id 7 selected, id 5
                // unselected], the result is [7]; if the last row were selected, it would be [7,
                // 5].
                if (selectedCourses.containsKey(key)) {
                    selectedCourses.remove(key)
                }
                if (it.isSelected.isTrue()) {
                    selectedCourses[key] = it
                }
            }
        }
        return ArrayList(selectedCourses.values)
    }

    private fun applyCourseList(
        isInitialFetch: Boolean,
        courseListModel: CourseListModel?,
    ) {
        // Loading is cleared before the adapter update, so the scroll listener can request the
        // next page again.
        viewModel.setLoading(false)
        courseListModel?.liveCourseListModel?.let {
            courseListLiveAdapter.updateCourses(isInitialFetch, it)
        }
    }

    private fun observeViewModel() {
        viewModel.courseListData().observe(this) {
            it.run {
                when (it.status) {
                    ResourceStatus.LOADING -> {
                        showProgressDialog()
                    }

                    ResourceStatus.ERROR -> {
                        dismissProgressDialog()
                        val errorMessage = it.error?.localizedMessage ?: getString(R.string.some_error_occurred)
                        onError(errorMessage)
                    }

                    ResourceStatus.SUCCESS -> {
                        dismissProgressDialog()
                        applyCourseList(
                            data?.first!!,
                            data?.second,
                        )
                    }

                    else -> {}
                }
            }
        }
    }

    private fun setupViewModel() {
        getAppComponent()?.inject(this)
        viewModel = ViewModelProvider(this, vmFactory).get(CourseListLiveViewModel::class.java)
    }

    private fun setupRecyclerView() {
        binding.rvCourses.layoutManager = LinearLayoutManager(this)
        binding.rvCourses.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
        // Created before getSelectedCourseIds below, which reads the adapter's selected ids.
        courseListLiveAdapter = CourseListLiveAdapter(arrayListOf(), this, entityId)
        binding.rvCourses.adapter = courseListLiveAdapter

        var courseIds = getSelectedCourseIds(isFromAdapter = false)
        val mergedIds = arrayListOf<Int>()
        // A valid entityId is moved to the front of the id list. For entityId 3 and preselected
        // ids [5, 3, 9], 3 is removed from the list, giving [3, 5, 9]; remove(Int) drops only the
        // first matching value.
        if (entityId.isValidId()) {
            courseIds.remove(entityId)
            mergedIds.add(entityId)
        }
        mergedIds.addAll(courseIds)
        viewModel.fetchCourseList(false, mergedIds, initialPage)

        binding.rvCourses.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                super.onScrollStateChanged(recyclerView, newState)
                // Loads more only once scrolling has stopped and the list cannot move further
                // down. The view model's loading flag and hasMorePages stop repeat or useless
                // requests.
                if (!recyclerView.canScrollVertically(1)
                    && newState == RecyclerView.SCROLL_STATE_IDLE
                ) {
                    if (!viewModel.isLoading() && viewModel.hasMorePages()) {
                        fetchCourses(false)
                    }
                }
            }
        })
    }

    private fun setupSearch() {
        // Set background for SearchView
        binding.layoutSearch.searchView.findViewById<View>(R.id.search_plate)
            .setBackgroundColor(resources.getColor(R.color.white))

        binding.layoutSearch.searchIcon.setOnClickListener(this::onSearchIconClicked)
        binding.layoutSearch.searchLayout.setOnClickListener(this::onSearchViewClicked)
        binding.layoutSearch.searchView.setOnSearchClickListener(this@CourseListLiveActivity::onSearchCloseClicked)
        binding.layoutSearch.searchView.setOnQueryTextFocusChangeListener { view, bool ->
            onSearchFocusChanged(view, bool)
        }
        binding.layoutSearch.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Keeps the activity reference so the coroutine is launched in its lifecycleScope
                // and is cancelled when the activity is destroyed.
                val lambdaScope = this@CourseListLiveActivity
                // Any pending debounced search is cancelled first, so only the latest text runs.
                // Typing "a" then "ab" within 500 ms fetches only for "ab".
                searchJob?.cancel()
                if (TextUtils.isEmpty(newText)) {
                    // Clearing the text refetches at once, but only when the SearchView has a
                    // laid-out width.
                    if (binding.layoutSearch.searchView.width > 0) {
                        viewModel.setSearchQuery(null)
                        fetchCourses(true)
                    }
                } else {
                    // Debounce typing before searching
                    searchJob = lambdaScope.lifecycleScope.launch {
                        delay(500)
                        viewModel.setSearchQuery(newText)
                        fetchCourses(true)
                    }
                }
                // Returning true marks the text change as handled here.
                return true
            }
        })
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)

        supportActionBar?.run {
            setTitle(getString(R.string.go_live))
            setDisplayHomeAsUpEnabled(true)
        }

        // The toolbar's back arrow acts like the system back button, leaving without setting a
        // result.
        binding.toolbar.setNavigationOnClickListener(this::onNavigateBack)
    }

    companion object
}
