/*
 * Shows a tutor's batches as a paged, searchable list, for archived batches when the launch type
 * is 1 and all batches otherwise. Creation binds the layout, injects and attaches the presenter,
 * then builds the views and asks the presenter for the first page. Later reloads come from the
 * presenter call that takes a reset flag, search text, sort key and type: scrolling to the end,
 * debounced typing, a sort change, pull-to-refresh and a result from the details screen. The
 * presenter reports back through the view callbacks, which fill the adapter, update the count and
 * toggle the refresh spinner.
 */
package co.valmera.app.ui.tutor.home.batcheslist.allbatches

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.batchV2.BatchesListingModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import javax.inject.Inject
import jc.ViewUtils
import co.valmera.app.databinding.ActivityAllBatchesBinding
import co.valmera.app.databinding.LayoutBatchBinding
import batches.BatchesPresenter
import batches.BatchesView
import events.AllBatchesClosedEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class AllBatchesActivity : BaseActivity(), BatchesView {

    @Inject
    lateinit var presenter: BatchesPresenter<BatchesView>
    private lateinit var binding: ActivityAllBatchesBinding
    private lateinit var layoutBatch: LayoutBatchBinding
    private var disposable: Disposable? = null

    private var searchSubject: PublishSubject<String>? = null
    private var adapter: BatchesAdapter? = null
    private var popupMenu: PopupMenu? = null
    /**
     * 1 selects the archived screen, with its own title, hidden sort row and empty-state text; any
     * other value shows all batches with sorting.
     */
    private var type = 1
    /**
     * Sort key sent with every fetch: empty on the archived screen, otherwise "createdAt" or
     * "batchName".
     */
    private var sortBy = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAllBatchesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        layoutBatch = binding.layoutBatch

        // Must run before setupViews, which calls the presenter straight away, and after binding
        // is set, because attaching the presenter hands it this view.
        injectDependencies()
        setupViews()
    }

    fun setupToolbar() {
        with(binding.toolbar) {
            setNavigationIcon(R.drawable.ic_arrow_back)
            // For example, createIntent(context, 1) gives the archived title, and
            // createIntent(context, 2) gives the all-batches title.
            title = getString(if (type == 1) R.string.archived_batches else R.string.all_batches)
            setSupportActionBar(this)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onBackPressed() {
        (application as ValmeraApplication).getEventBus().send(AllBatchesClosedEvent())
        finish()
    }

    fun setupViews() {
        // With no extra, the type falls back to 1, so the screen opens as archived.
        type = intent.getIntExtra(PARAM_TYPE, 1)
        setupToolbar()
        setupSearch()

        val isArchivedScreen = type == 1
        layoutBatch.sortLayout.visibility = ViewUtils.getVisibility(!isArchivedScreen)
        if (isArchivedScreen) {
            sortBy = ""
        } else {
            sortBy = "createdAt"
            setupSortMenu()
            // sortBy was just set to "createdAt", so this branch shows the recently-added label on
            // a fresh screen.
            if (sortBy == "batchName") {
                layoutBatch.sortByText.setText(R.string.sort_by_batch_name)
            } else {
                layoutBatch.sortByText.setText(R.string.sort_by_recently_added)
            }
        }

        layoutBatch.batchesRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = BatchesAdapter(ArrayList(), object : BatchesAdapter.OnBatchClickListener {
            override fun onBatchClick(batch: BatchesListingModel.BatchNew) {
                Intent(this@AllBatchesActivity, BatchDetailsActivity::class.java)
                    .putExtra("PARAM_BATCH_CODE", batch.batchCode)
                    .let { startActivityForResult(it, 1011) }
            }
        })
        layoutBatch.batchesRecyclerView.adapter = adapter
        // The true flag asks for the first page with an empty query. The scroll listener below
        // asks for later pages with false.
        presenter.fetchBatches(true, "", sortBy, type)
        layoutBatch.batchesRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lastVisibleItemPosition = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // Fires only when the last item is on screen: with 20 items, the last visible
                // position 19 plus 1 equals 20. The loading and has-more checks stop repeat or
                // needless page requests while scrolling.
                if (lastVisibleItemPosition + 1 == recyclerView.adapter!!.itemCount && !presenter.isLoading() && presenter.hasMoreItems()) {
                    presenter.fetchBatches(false, layoutBatch.searchView.query.toString(), sortBy, type)
                }
            }
        })
        // The refresh only goes ahead if refreshBatches' dialog check passes.
        binding.swipeRefreshLayout.setOnRefreshListener { refreshBatches() }
        layoutBatch.sortLayout.setOnClickListener { popupMenu?.show() }
        layoutBatch.searchLayout.setOnClickListener { openSearch() }

        if (type == 1) {
            layoutBatch.noBatchesText.text = getString(R.string.no_archived_batches)
            layoutBatch.noBatchesExtra.visibility = View.GONE
        }
    }

    fun setupSearch() {
        layoutBatch.searchView.findViewById<View>(R.id.search_plate).apply {
            setBackgroundColor(resources.getColor(R.color.white))
        }

        // Typed queries are debounced before reloading the first page
        searchSubject = PublishSubject.create()
        // With a 750 ms debounce, typing "a" then "ab" quickly sends one first-page fetch for
        // "ab". Results are delivered on the main thread, where the presenter and views are
        // touched. Errors are only printed, and they end this subscription.
        disposable = searchSubject?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ query ->
                presenter.fetchBatches(true, query, sortBy, type)
            }, {
                it.printStackTrace()
            })

        layoutBatch.searchView.setOnSearchClickListener { layoutBatch.searchHintView.visibility = View.GONE }
        layoutBatch.searchView.setOnCloseListener {
            layoutBatch.searchHintView.visibility = View.VISIBLE
            false
        }
        layoutBatch.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit handling to the SearchView. Reloads are driven only by
            // text changes.
            override fun onQueryTextSubmit(query: String): Boolean = false
            override fun onQueryTextChange(newText: String): Boolean {
                // Each change, including clearing the text, goes through the debounce before a
                // fetch.
                searchSubject?.onNext(newText)
                return true
            }
        })

        layoutBatch.searchLayout.setOnClickListener { openSearch() }
    }

    fun openSearch() {
        // Expands the search view only when it is collapsed, so tapping an already open search
        // does nothing.
        if (layoutBatch.searchView.isIconified) {
            layoutBatch.searchHintView.visibility = View.GONE
            layoutBatch.searchView.isIconified = false
        }
    }

    fun setupSortMenu() {
        popupMenu = PopupMenu(this, layoutBatch.sortLayout)

        popupMenu?.apply {
            menuInflater.inflate(R.menu.menu_batches_sort, menu)

            setOnMenuItemClickListener { item ->
                when (item?.itemId) {
                    R.id.sort_option_recently_added -> {
                        layoutBatch.sortByText.setText(R.string.sort_by_recently_added)
                        // Picking the option already in use updates the label but makes no new
                        // request.
                        if (sortBy != "createdAt") {
                            sortBy = "createdAt"
                            presenter.fetchBatches(true, layoutBatch.searchView.query.toString(), "createdAt", type)
                        }
                        true
                    }

                    R.id.sort_option_batch_name -> {
                        layoutBatch.sortByText.setText(R.string.sort_by_batch_name)
                        if (sortBy != "batchName") {
                            sortBy = "batchName"
                            presenter.fetchBatches(true, layoutBatch.searchView.query.toString(), "batchName", type)
                        }
                        true
                    }

                    else -> false
                }
            }
        }
    }

    private fun refreshBatches() {
        // Goes ahead only when isPermissionDialogShowing is false, which in this class means the
        // swipe layout is refreshing.
        if (isPermissionDialogShowing().not()) {
            // On the all-batches screen, a refresh resets sorting to recently added before
            // reloading.
            if (type != 1) {
                layoutBatch.sortByText.setText(R.string.sort_by_recently_added)
                sortBy = "createdAt"
            }
            // If a query is still set, the search view is expanded so the filter behind the
            // reloaded list stays visible.
            if (TextUtils.isEmpty(layoutBatch.searchView.query).not()) {
                if (layoutBatch.searchView.isIconified) {
                    layoutBatch.searchHintView.visibility = View.GONE
                    layoutBatch.searchView.isIconified = false
                }
            }

            presenter.fetchBatches(true, layoutBatch.searchView.query.toString(), sortBy, type)

        }
    }

    fun updateArchivedCount(count: Int) {
        with(layoutBatch.batchCountText) {
            visibility = ViewUtils.getVisibility(ViewUtils.hasNonZeroValue(count))
            // A count of -1 leaves the old text as it is. Any other value is passed both as the
            // plural quantity and as the number shown.
            if (count != -1)
                text = resources.getQuantityString(R.plurals.x_archived_batch, count, count)
        }
    }

    fun injectDependencies() {
        getAppComponent().inject(this)
        presenter.onAttach(this)
    }

    override fun isPermissionDialogShowing(): Boolean {
        // Returns true whenever the swipe layout is not refreshing.
        return !binding.swipeRefreshLayout.isRefreshing
    }

    override fun dismissProgressDialog() {
        // Undoes disableTouch2 from showRefreshing and hides the spinner.
        enableTouch()
        binding.swipeRefreshLayout.isRefreshing = false
    }

    override fun showRefreshing() {
        // Touch is disabled while a load is running and re-enabled in `dismissProgressDialog`,
        // so these two calls must stay paired.
        disableTouch2()
        binding.swipeRefreshLayout.isRefreshing = true
    }

    override fun onBatchesLoaded(totalBatches: BatchesListingModel.TotalBatchesNew, reset: Boolean) {

        // The reset flag from the presenter decides whether the adapter replaces its list or adds
        // this page to it.
        adapter?.updateBatches(totalBatches.batchList, reset)

        val count = if (type == 1) totalBatches.archivedBatchesCount else totalBatches.totalBatchesCount
        // The archived count is used on the archived screen and the total count otherwise. A null
        // count throws here.
        updateArchivedCount(count!!)

        // The list layout is hidden when the adapter ends up with zero items.
        layoutBatch.layoutBatches.visibility = ViewUtils.getVisibility(!ViewUtils.isEqual(adapter?.itemCount, 0))
        // itemCount is not null whenever the adapter exists, so the content layout is made visible
        // after every load.
        adapter?.itemCount?.let {
            layoutBatch.contentLayout.visibility = View.VISIBLE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Callers should build the launch intent here so the type extra uses the same key that
     * setupViews reads.
     */
    companion object Launcher {
        private const val PARAM_TYPE = "PARAM_TYPE"

        fun createIntent(context: Context, type: Int) = Intent(context, AllBatchesActivity::class.java)
            .putExtra(PARAM_TYPE, type)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1011 matches the request code used when opening batch details. Only result code 12322
        // reloads the first page with the current query, sort and type.
        if (requestCode == 1011 && resultCode == 12322){
            presenter.fetchBatches(true, layoutBatch.searchView.query.toString(), sortBy, type)
        }
    }
}
