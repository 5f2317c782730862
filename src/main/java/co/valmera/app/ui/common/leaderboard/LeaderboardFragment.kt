/*
 * Shows a leaderboard for a test or a course, choosing the fetch path from a view-type string read
 * from the arguments. "INSTITUTE" and "BATCH" ask the presenter for test pages with the selected
 * batch ids and page limit, and "COURSE" asks for course pages. The presenter calls back through
 * the CourseDetailView methods here: onLeaderboardLoaded appends or replaces rows, showFilterItems
 * fills the batch filter once, and loading changes go to the host if it implements PagingHost. The
 * scroll listener fetches more when the last row shows, and refresh or applying the filter
 * refetches from the start. getSharingContent pairs a bitmap of the top rows with the presenter's
 * share link.
 */
package co.valmera.app.ui.common.leaderboard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.leaderboard.Leaderboard
import co.valmera.app.data.model.leaderboard.WhatsAppSharingContent
import com.google.android.material.bottomsheet.BottomSheetDialog
import d9.BaseFragment
import javax.inject.Inject
import co.valmera.app.databinding.FragmentLeaderboardBinding
import lc.ItemDivider
import androidx.core.content.ContextCompat
import xa.CourseDetailView
import xa.GradingPayload
import xa.LeaderboardAdapter

class LeaderboardFragment : BaseFragment(), CourseDetailView {

    private lateinit var binding: FragmentLeaderboardBinding

    /**
     * Decides the fetch path in fetchLeaderboard: only "INSTITUTE", "BATCH" and "COURSE" start a
     * fetch, and null or any other value loads nothing.
     */
    var viewType: String? = null
    /**
     * -1 marks an id or limit absent from the arguments. setupViews reads each one with -1 as the
     * default, so keys the chosen factory did not put stay -1.
     */
    var testId = -1
    var batchTestId = -1
    var selectedBatchId = -1
    var courseId = -1
    var contentId = -1
    var limit = -1

    var adapter: LeaderboardAdapter? = null
    private var filterDialog: BottomSheetDialog? = null
    private var adapterFilter: BatchFilterAdapter? = null
    private var listener: PagingHost? = null
    /**
     * Batch ids applied to the shown list. Only the Apply button changes it, and this set is
     * passed to every test fetch.
     */
    private var selectedIds = HashSet<Int>()
    private var filterCount = 0
    var isAllBatchesSelected = false

    @Inject
    lateinit var presenter: GradingPayload<CourseDetailView>

    /**
     * Holds the first non-empty batch list, so showFilterItems builds the filter sheet once and
     * ignores later lists.
     */
    private var itemList = ArrayList<NameId>()
    /**
     * All rows loaded so far across pages. It is cleared on a refresh result, and its emptiness
     * alone decides whether the empty view shows.
     */
    var leaderboards = ArrayList<Leaderboard>()

    companion object {

        // Each factory puts only the keys its mode needs. For example, this one leaves
        // PARAM_TEST_ID unset, so testId reads back as -1.
        fun newCourseInstance(limit: Int, contentId: Int, courseId: Int, type: String): LeaderboardFragment {
            val fragment = LeaderboardFragment()
            Bundle().apply {
                putString("PARAM_TYPE_VIEW", type)
                putInt("PARAM_LIMIT", limit)
                putInt("PARAM_COURSE_ID", courseId)
                putInt("PARAM_CONTENT_ID", contentId)
            }.also {
                fragment.arguments = it
            }

            return fragment
        }

        // Like newBatchTestInstance plus a page limit, which goes to every test fetch, including
        // paging, refresh and filter changes.
        fun newLimitedTestInstance(limit: Int, type: String, testId: Int, batchTestId: Int): LeaderboardFragment {
            val fragment = LeaderboardFragment()
            Bundle().apply {
                putString("PARAM_TYPE_VIEW", type)
                putInt("PARAM_TEST_ID", testId)
                putInt("PARAM_LIMIT", limit)
                putInt("PARAM_BATCH_TEST_ID", batchTestId)
            }.also {
                fragment.arguments = it
            }
            return fragment
        }

        // Without a batch test id or limit, both read back as -1. An "INSTITUTE" type sends -1 for
        // the batch test anyway.
        fun newTestInstance(type: String, testId: Int): LeaderboardFragment {
            val fragment = LeaderboardFragment()
            Bundle().apply {
                putString("PARAM_TYPE_VIEW", type)
                putInt("PARAM_TEST_ID", testId)
            }.also {
                fragment.arguments = it
            }
            return fragment
        }

        fun newBatchTestInstance(type: String, testId: Int, batchTestId: Int): LeaderboardFragment {
            val fragment = LeaderboardFragment()
            Bundle().apply {
                putString("PARAM_TYPE_VIEW", type)
                putInt("PARAM_TEST_ID", testId)
                putInt("PARAM_BATCH_TEST_ID", batchTestId)
            }.also {
                fragment.arguments = it
            }
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A host that does not implement PagingHost is allowed. listener then stays null, and
        // loading updates are dropped by the safe call.
        if (context is PagingHost) {
            listener = context
        }
    }

    /**
     * The host is told that data exists only when the presenter has a share link, together with
     * the current loading state. Only the tab on screen (the pager's primary page, whose menu is
     * visible) tells it, so a tab loading in the background cannot show or hide the host's button.
     */
    override fun onLoadingStateChanged(isLoading: Boolean) {
        if (isMenuVisible) listener?.onPagingUpdated(presenter.getShareLink() != null, isLoading)
    }

    override fun onPagingHostNotUsed() {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentLeaderboardBinding.inflate(inflater, container, false)
        // Injects the presenter and attaches this view here. presenter is lateinit, so any use
        // before this point throws.
        attachPresenter(binding.root)
        return binding.root
    }

    override fun setupViews(view: View) {
        arguments?.let {
            viewType = it.getString("PARAM_TYPE_VIEW")
            testId = it.getInt("PARAM_TEST_ID", -1)
            batchTestId = it.getInt("PARAM_BATCH_TEST_ID", -1)
            limit = it.getInt("PARAM_LIMIT", -1)
            courseId = it.getInt("PARAM_COURSE_ID", -1)
            contentId = it.getInt("PARAM_CONTENT_ID", -1)
            // The filter row exists only for the institute-wide view, which starts with the plain
            // outline icon until a filter is applied.
            if (viewType == "INSTITUTE") {
                binding.filterContainer.visibility = View.VISIBLE
                binding.tvFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_filter_outline, 0)
            } else {
                binding.filterContainer.visibility = View.GONE
            }
        }
        binding.tvFilter.setOnClickListener {
            onFilterClicked(it)
        }
        adapter = LeaderboardAdapter(requireContext(), arrayListOf())
        binding.rvLeaderboard.adapter = adapter
        binding.rvLeaderboard.layoutManager = LinearLayoutManager(context)
        val drawable = ContextCompat.getDrawable(requireActivity(), R.drawable.divider)!!
        val itemDecoration = ItemDivider(drawable)
        binding.rvLeaderboard.addItemDecoration(itemDecoration)
        // Created before the first fetch, since showFilterItems gives the batches to this adapter
        // and builds the sheet around it.
        adapterFilter = BatchFilterAdapter()
        fetchLeaderboard(false, limit)
        binding.rvLeaderboard.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                // True when the final row is on screen. With 20 items, a last visible position of
                // 19 gives 19 + 1 == 20.
                val isLastPosition = (binding.rvLeaderboard.adapter?.let {
                    lastVisibleItemPosition + 1 == it.itemCount
                } ?: false)
                // onScrolled fires many times per scroll, so the isLoading check skips requests
                // while one is running. Test pages are checked first, and course pages only when
                // the type contains "COURSE".
                if (isLastPosition && !presenter.isLoading() && presenter.isPaginationEnabled()) {
                    if (presenter.hasMoreTestPages()) {
                        fetchLeaderboard(false, limit)
                    } else if (viewType?.contains("COURSE") == true && presenter.hasMoreCoursePages()) {
                        fetchLeaderboard(false, limit)
                    }
                }
            }
        })
        binding.swipeRefresh.setOnRefreshListener {
            onRefresh()
        }
    }

    /**
     * INSTITUTE passes -1 for the batch test id, while BATCH passes its own. The course branch
     * uses neither pageLimit nor selectedIds.
     */
    fun fetchLeaderboard(isRefresh: Boolean, pageLimit: Int) {
        when (viewType) {
            "INSTITUTE" -> {
                presenter.fetchTestLeaderboard(isRefresh, testId, -1, selectedIds, pageLimit)
            }
            "BATCH" -> {
                presenter.fetchTestLeaderboard(isRefresh, testId, batchTestId, selectedIds, pageLimit)
            }
            "COURSE" -> {
                presenter.fetchCourseLeaderboard(isRefresh, courseId, contentId)
            }
        }
    }

    fun attachPresenter(view: View) {
        getAppComponent().inject(this)
        presenter.attachView(this)
    }

    /**
     * For any view but INSTITUTE, or for an empty list, the filter label is hidden. The first
     * non-empty list is kept and builds the sheet, which opens only when the label is tapped.
     */
    override fun showFilterItems(list: ArrayList<NameId>) {
        val isTypeValid = viewType == "INSTITUTE"
        if (isTypeValid) {
            if (list.isEmpty()) {
                binding.tvFilter.visibility = View.GONE
            } else if (itemList.isEmpty()) {
                itemList.addAll(list)
                binding.tvFilter.visibility = View.VISIBLE
                adapterFilter?.setBatches(list)
                showFilterDialog()
            }
        } else {
            binding.tvFilter.visibility = View.GONE
        }
    }

    override fun showRefresh() {
        if (binding.swipeRefresh != null && !binding.swipeRefresh.isRefreshing) binding.swipeRefresh.isRefreshing = true
    }

    override fun hideRefresh() {
        if (binding.swipeRefresh != null && binding.swipeRefresh.isRefreshing) binding.swipeRefresh.isRefreshing = false
    }

    /**
     * Clears the loading flag first so the scroll listener may request the next page. On a
     * refresh, the adapter and the kept rows are cleared before new rows are added. Because the
     * empty check uses the kept total, an empty later page leaves earlier rows visible.
     */
    override fun onLeaderboardLoaded(isRefresh: Boolean, leaderboards: ArrayList<Leaderboard>) {
        presenter.setLoading(false)
        if (isRefresh) {
            adapter?.clearItems()
            this.leaderboards.clear()
        }
        this.leaderboards.addAll(leaderboards)
        if (this.leaderboards.isEmpty()) {
            binding.emptyView.visibility = View.VISIBLE
            binding.rvLeaderboard.visibility = View.GONE
        } else {
            binding.emptyView.visibility = View.GONE
            binding.rvLeaderboard.visibility = View.VISIBLE
            adapter?.setItems(leaderboards)
        }
    }

    /**
     * Builds a fresh sheet on each call and replaces filterDialog. The adapter's selection is only
     * a draft, and selectedIds changes only when Apply is pressed.
     */
    fun showFilterDialog() {
        filterDialog = BottomSheetDialog(requireContext())
        val sheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_payment_filters, null)

        val tvHeading = sheetView.findViewById<TextView>(R.id.tv_heading)
        tvHeading.text = getString(R.string.filters)

        val tvBatchesCount = sheetView.findViewById<TextView>(R.id.tv_batches_count)
        tvBatchesCount.text = getString(R.string.batches)

        val btnApplyPaymentsFilter = sheetView.findViewById<TextView>(R.id.btn_apply_payment_filter)
        val tvSelectAll = sheetView.findViewById<TextView>(R.id.tv_select_all)
        val tvClearAllFilters = sheetView.findViewById<TextView>(R.id.tv_clear_all)
        val ivClose = sheetView.findViewById<ImageView>(R.id.iv_close)
        val llDueDates = sheetView.findViewById<LinearLayout>(R.id.ll_date)
        // The shared filter layout has a date section that this screen does not use.
        llDueDates.visibility = View.GONE
        val rvBatches = sheetView.findViewById<RecyclerView>(R.id.rv_batches)

        adapterFilter?.setSelectionListener(object : BatchFilterAdapter.SelectionListener {
            override fun onCountChanged(count: Int) {
                if (count > 0) {
                    tvHeading.text = String.format(getString(R.string.filters_with_size), count)
                } else {
                    tvHeading.text = getString(R.string.filters)
                }
            }

            override fun onAllSelectionChanged(isAllSelected: Boolean) {
                if (isAllSelected) {
                    isAllBatchesSelected = true
                    tvSelectAll.text = getString(R.string.deselect_all_caps)
                } else {
                    isAllBatchesSelected = false
                    tvSelectAll.text = getString(R.string.select_all_caps)
                }
            }

        })
        // Each time the sheet opens, the draft is reset to selectedIds. Choices closed without
        // Apply are therefore dropped.
        filterDialog?.setOnShowListener {
            if (isAllBatchesSelected) {
                tvSelectAll.text = getString(R.string.deselect_all_caps)
            } else {
                tvSelectAll.text = getString(R.string.select_all_caps)
            }
            adapterFilter?.deselectAll()
            adapterFilter?.restoreSelection(selectedIds)
        }
        tvSelectAll.setOnClickListener {
            if (isAllBatchesSelected) {
                tvSelectAll.text = getString(R.string.select_all_caps)
                isAllBatchesSelected = false
                adapterFilter?.clearSelection()
            } else {
                tvSelectAll.text = getString(R.string.deselect_all_caps)
                isAllBatchesSelected = true
                adapterFilter?.selectAll()
            }
        }

        // Copies the draft into selectedIds and tints the filter label when any batch is chosen.
        // It then refetches from the first page so the list matches the new set.
        btnApplyPaymentsFilter.setOnClickListener {
            val selected = adapterFilter?.getSelectedIds()
            selectedIds.clear()
            if (selected != null) selectedIds.addAll(selected)
            if (selectedIds.isNotEmpty()) {
                binding.tvFilter.setTextColor(ContextCompat.getColor(requireContext(), R.color.royalblue))
                binding.tvFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_filter_green_dot_color_blue, 0)
            } else {
                binding.tvFilter.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondaryText))
                binding.tvFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_filter_outline, 0)
            }

            fetchLeaderboard(true, limit)
            filterDialog?.cancel()
        }

        // Clears only the draft and the heading. selectedIds and the shown list stay as they are
        // until Apply.
        tvClearAllFilters.setOnClickListener {
            tvHeading.text = getString(R.string.filters)
            filterCount = 0
            adapterFilter?.clearSelection()
        }

        ivClose.setOnClickListener {
            filterDialog?.cancel()
        }
        rvBatches.isNestedScrollingEnabled = false
        rvBatches.adapter = adapterFilter
        rvBatches.layoutManager = LinearLayoutManager(activity)
        filterDialog?.setContentView(sheetView)
    }

    private fun onFilterClicked(view: View) {
        filterDialog?.show()
    }

    /**
     * Refetches from the start and hides the swipe spinner right away, rather than when the result
     * arrives.
     */
    private fun onRefresh() {
        fetchLeaderboard(true, limit)
        binding.swipeRefresh.isRefreshing = false
    }

    /**
     * Lets the host learn whether the visible tab has a share link and whether that tab is
     * loading.
     */
    interface PagingHost {
        fun onPagingUpdated(has_data: Boolean, refreshing: Boolean)
    }

    /**
     * The bitmap is null when the list has no rows. The link is whatever the presenter holds at
     * the moment of the call.
     */
    fun getSharingContent(): WhatsAppSharingContent {
        return WhatsAppSharingContent(captureListBitmap(), presenter.getShareLink())
    }

    // Renders up to the first five rows of the list into one bitmap.
    fun captureListBitmap(): Bitmap? {
        @Suppress("UNCHECKED_CAST")
        val adapter = binding.rvLeaderboard.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
        if (adapter == null) return null
        // For example, 12 rows give 5, 3 rows give 3, and 0 rows return null on the next line.
        val itemCount = if (adapter.itemCount > 4) 5 else adapter.itemCount
        if (itemCount < 1) return null
        // One off-screen holder of view type 0 is created and rebound for each row. Every row is
        // drawn with that holder's layout and the first row's measured height.
        val viewHolder = adapter.createViewHolder(binding.rvLeaderboard, 0)
        adapter.onBindViewHolder(viewHolder, 0)

        // The width is fixed to the list's width and the height is left unspecified, so the row
        // measures to its own content height.
        viewHolder.itemView.measure(
                View.MeasureSpec.makeMeasureSpec(binding.rvLeaderboard.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        viewHolder.itemView.layout(0, 0, viewHolder.itemView.measuredWidth, viewHolder.itemView.measuredHeight)
        // The height is row height times count. For example, 5 rows of 120 px give a 600 px
        // bitmap.
        val bitmap = Bitmap.createBitmap(binding.rvLeaderboard.measuredWidth, viewHolder.itemView.measuredHeight * itemCount, Bitmap.Config.ARGB_8888)
        val bit = Canvas(bitmap)
        bit.drawColor(Color.WHITE)
        val paint = Paint()
        var iHeight = 0
        viewHolder.itemView.isDrawingCacheEnabled = true
        viewHolder.itemView.buildDrawingCache()
        // The cache is built after each bind and destroyed after drawing, so the next bind is not
        // drawn from the previous row's cached image.
        bit.drawBitmap(viewHolder.itemView.drawingCache, 0f, iHeight.toFloat(), paint)
        iHeight += viewHolder.itemView.measuredHeight
        viewHolder.itemView.isDrawingCacheEnabled = false
        viewHolder.itemView.destroyDrawingCache()
        for (i in 1 until itemCount) {
            adapter.onBindViewHolder(viewHolder, i)
            viewHolder.itemView.isDrawingCacheEnabled = true
            viewHolder.itemView.buildDrawingCache()
            bit.drawBitmap(viewHolder.itemView.drawingCache, 0f, iHeight.toFloat(), paint)
            iHeight += viewHolder.itemView.measuredHeight
            viewHolder.itemView.isDrawingCacheEnabled = false
            viewHolder.itemView.destroyDrawingCache()
        }
        return bitmap
    }
}
