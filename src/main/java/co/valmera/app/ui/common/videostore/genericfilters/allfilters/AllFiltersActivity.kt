/*
 * Shows a searchable, paged list of filter options for one filter type, lets the user pick them as
 * checkboxes or radio buttons, and returns the picks to the caller. onCreate reads the type id,
 * title, selection mode, preselected map and position from the intent, wires the adapter and
 * presenter, then requests the first page. Text edits pass through a debounced subject to the
 * presenter, scrolling to the end asks for the next page, and pull-to-refresh reloads. selectedIds
 * is the shared state: the adapter is given it, the selection callback edits it, and Done sends it
 * back with the position.
 */
package co.valmera.app.ui.common.videostore.genericfilters.allfilters

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity
import javax.inject.Inject
import adapters.FilterAdapter
import co.valmera.app.databinding.ActivityAllFiltersBinding
import filters.FilterPresenter
import filters.FilterView
import utils.AppConstants
import java.util.concurrent.TimeUnit

class AllFiltersActivity : BaseActivity(), FilterView {

    companion object

    @Inject
    lateinit var presenter: FilterPresenter<FilterView>
    private lateinit var binding: ActivityAllFiltersBinding
    var adapter: FilterAdapter? = null
    private var searchEditText: EditText? = null
    private var searchSubject: io.reactivex.subjects.PublishSubject<String>? = null
    private var disposable: io.reactivex.disposables.Disposable? = null

    /**
     * Stays -1 when the intent has no EXTRA_TYPE_ID, and is passed unchanged to every fetchFilters
     * call.
     */
    var typeId: Int = -1
    private var screenTitle: String? = null
    var type: String? = null
    private var position: Int? = null
    /**
     * Keyed by NameId.id, so selecting the same item twice leaves a single entry.
     */
    var selectedIds = HashMap<Int, NameId>()

    override fun dismissProgressDialog() {
        if (binding.swipeRefreshLayout.isRefreshing) binding.swipeRefreshLayout.isRefreshing = false
    }

    override fun showProgressDialog() {
        if (binding.swipeRefreshLayout.isRefreshing.not()) binding.swipeRefreshLayout.isRefreshing = true
    }

    override fun onFiltersFetched(canLoadMore: Boolean, list: ArrayList<NameId>) {
        adapter?.updateFilters(canLoadMore, list)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAllFiltersBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (intent != null) {
            typeId = intent.getIntExtra("EXTRA_TYPE_ID", -1)
            screenTitle = intent.getStringExtra("EXTRA_TITLE")
            type = intent.getStringExtra("EXTRA_TYPE")
            (intent.getSerializableExtra("SELECTED_IDS") as? HashMap<Int, NameId>)?.let {
                // Entries from the SELECTED_IDS extra are copied into the existing map. If the
                // extra is missing or is not a HashMap, the map is replaced with an empty one.
                it.entries.forEach { entry ->
                    selectedIds[entry.key] = entry.value
                }
            } ?: run {
                selectedIds = HashMap()
            }
            // Becomes -1 when absent. It is returned untouched on Done so the caller can match the
            // result to its row.
            position = intent.getIntExtra("POSITION", -1)
        }
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(screenTitle ?: "")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        searchEditText = findViewById<EditText>(R.id.et_search)
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchSubject?.onNext(s?.toString() ?: "")
            }
        })

        // Injection must happen before the presenter is first used on the next line, or the
        // lateinit access throws.
        getAppComponent().inject(this)
        presenter.onAttach(this)
        binding.swipeRefreshLayout.setOnRefreshListener {
            presenter.fetchFilters(
                true,
                null,
                typeId
            )
            // Clearing the text fires onTextChanged, which pushes an empty query through the
            // debounced subject, so a second fetch with an empty query follows about 750 ms after
            // the refresh.
            searchEditText?.setText("")
        }
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val position = layoutManager.findLastVisibleItemPosition()
                // Load the next page once the last item becomes visible
                binding.recyclerView.adapter?.let {
                    // With 20 items and the last visible index at 19, 19 + 1 == 20, so the next
                    // page is requested only if nothing is loading and the presenter reports more
                    // items.
                    if (position + 1 == it.itemCount && presenter.isLoading().not() && presenter.hasMoreItems())
                        presenter.fetchFilters(
                            false,
                            searchEditText?.text.toString(),
                            typeId
                        )
                }

            }
        })
        adapter = FilterAdapter(
            -1,
            false,
            type?.let {
                // Only an exact "radio" gives RADIO mode. "check", any other value and a null type
                // all give CHECK.
                if (it == "check")
                    AppConstants.FilterType.CHECK
                else if (it == "radio")
                    AppConstants.FilterType.RADIO
                else AppConstants.FilterType.CHECK
            } ?: AppConstants.FilterType.CHECK,
            ArrayList(),
            object : FilterAdapter.OnFilterSelectedListener {
                override fun onFilterSelected(filterPosition: Int, item: NameId, selectionType: Boolean) {
                    // In radio mode, at most one entry is kept: the map is cleared, the new item
                    // is stored, and the whole list is redrawn so the old choice is unmarked. In
                    // check mode, items are added or removed by id according to selectionType. Any
                    // other type leaves the map unchanged.
                    if (type.equals("radio", true)) {
                        selectedIds.clear()
                        selectedIds[item.id] = item
                        adapter?.notifyDataSetChanged()
                    } else if (type.equals("check", true)) {
                        if (selectionType) {
                            selectedIds[item.id] = item
                        } else {
                            selectedIds.remove(item.id)
                        }
                    }
                }

                override fun onValuesChanged(position: Int, min: Int, fps: Int, bitRate: Int, sizeKb: Int) {}
            })
        // Set before the first fetch, so the rows of the first page can show preselected items.
        adapter?.setSelectedItems(selectedIds)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        presenter.fetchFilters(
            false,
            null,
            typeId
        )
        // The TextWatcher is attached earlier but uses a safe call, so edits made before this line
        // are dropped. With a 750 ms debounce, typing "abc" quickly emits only "abc", 750 ms after
        // the last keystroke. The fetch is then run on the main thread.
        searchSubject = io.reactivex.subjects.PublishSubject.create()
        // Debounce search input before querying the presenter
        disposable = searchSubject?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(io.reactivex.schedulers.Schedulers.io())
            ?.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            ?.subscribe({ query ->
                presenter.fetchFilters(
                    false,
                    query,
                    typeId
                )
            }, {
                it.printStackTrace()
            })
        binding.btnDone.setOnClickListener {
            val intent = Intent()
            // Sends the whole map, including entries that were preselected by the caller and never
            // touched.
            intent.putExtra("SELECTED_IDS", selectedIds)
            intent.putExtra("POSITION", position)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun onDestroy() {
        // The subject is completed and the subscription disposed before the presenter is detached,
        // so a pending debounced query cannot reach a detached presenter.
        searchSubject?.onComplete()
        disposable?.takeIf { !it.isDisposed }?.dispose()
        presenter.onDetach()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow acts as back. It sets no result, unlike the Done button.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }

}
