/*
 * Shows a paged, searchable list of batches or courses, lets the user tick entries, and returns
 * the ticked set to the calling screen. onCreate reads the list type and the earlier selection
 * from the intent, injects and attaches the presenter, and requests the first page. The presenter
 * answers through onFiltersFetched, which fills recipientsList, the same list instance the adapter
 * draws. Ticking a row updates selectedIds, keyed by item id. Reaching the end of the list or
 * typing a search term starts another fetch, and Done returns the map.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.filters.FiltersData
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientPresenter
import javax.inject.Inject
import co.valmera.app.databinding.ActivityShowAllFiltersBinding
import u9.CourseDetailView

class ShowAllFiltersActivity : BaseActivity(), FilterListAdapter.FilterItemListener, CourseDetailView {

    private lateinit var binding: ActivityShowAllFiltersBinding

    @Inject
    lateinit var presenter: SelectRecipientPresenter<CourseDetailView>

    private var adapter: FilterListAdapter? = null
    /**
     * The adapter holds this same instance, so it is only cleared and appended to, never
     * reassigned; a new list would leave the adapter showing stale rows.
     */
    private var recipientsList: ArrayList<UserType> = arrayListOf()
    private var type: Int? = null
    /**
     * Keyed by item id, so ticking the same item twice keeps one entry; it is never cleared on
     * reload, so selections survive searches and paging.
     */
    private var selectedIds: HashMap<Int, UserType> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShowAllFiltersBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra gives 0, which takes the courses branch in onFiltersFetched, as does any
        // value other than 1.
        type = intent.getIntExtra("EXTRA_TYPE", 0)
        // The caller must pass a HashMap under this key; the same map, updated, is handed back
        // under the same key on Done.
        selectedIds =
            intent.getSerializableExtra("SELECTED_IDS") as HashMap<Int, UserType>
        // Must run before fetchFilters, because the presenter is a lateinit field filled by
        // injection.
        setupPresenter()
        setupToolbar()
        setupRecyclerView()
        // true marks an initial load, so onFiltersFetched clears the list first; null means no
        // search term. The adapter is already created above, which onFiltersFetched relies on.
        presenter.fetchFilters(true, type.toString(), null)
        setupSearch()
        setupDoneButton()
        binding.tvSelectedCount.text = getString(R.string.batches_selected, selectedIds.size)
    }

    private fun setupRecyclerView() {
        binding.rvFilters.layoutManager = LinearLayoutManager(this)
        adapter =
            FilterListAdapter(
                this,
                recipientsList,
                0,
                true,
                this,
                SelectableCallback()
            )
        binding.rvFilters.adapter = adapter
        binding.rvFilters.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lastItemPosition =
                    (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // Load the next page once the last item becomes visible
                if (recyclerView.adapter != null && lastItemPosition + 1 == recyclerView.adapter!!.itemCount) {
                    // Skips the request while one is in flight or no pages remain. For example,
                    // with 20 rows, position 19 visible triggers it, since 19 + 1 = 20. The
                    // current search text is passed so paging continues the filtered results.
                    if (!presenter.isLoading() && presenter.hasMoreItems()) {
                        presenter.fetchFilters(false, type.toString(), binding.layoutSearch.etSearch.text.toString())
                    }
                }
            }
        })
    }

    private fun setupDoneButton() {
        binding.btnDone.setOnClickListener {
            val resultIntent = Intent()
            resultIntent.putExtra("SELECTED_IDS", selectedIds)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        binding.toolbar.title = getString(R.string.select_batches)
        setSupportActionBar(binding.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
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


    private fun setupSearch() {
        binding.layoutSearch.etSearch.hint = getString(R.string.label_search)
        binding.layoutSearch.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each non-empty change restarts from the first page with the trimmed term.
                // Clearing the box sends no request, so the last results stay shown.
                if (!s.isNullOrEmpty() && adapter != null) {
                    presenter.fetchFilters(true, type.toString(), s.toString().trim())
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
    }

    private fun setupPresenter() {
        // When appComponent is null, injection is skipped and the presenter field stays unset.
        appComponent?.let {
            it.inject(this)
        }
        presenter.onAttach(this)
    }

    override fun onFiltersFetched(showInitialLoader: Boolean, data: FiltersData) {
        // true means a fresh load or new search, so old rows are dropped. false appends the next
        // page.
        if (showInitialLoader) {
            recipientsList.clear()
        }
        when (type) {
            1 -> {
                if (data.data?.batchData?.batchesList != null) {
                    recipientsList.addAll(data.data?.batchData?.batchesList ?: arrayListOf())
                }
            }

            else -> {
                if (data.data?.courseData?.coursesList != null) {
                    recipientsList.addAll(data.data?.courseData?.coursesList ?: arrayListOf())
                }
            }
        }

        // Passing the selection again after every load keeps previously ticked items checked in
        // newly shown rows.
        adapter!!.setSelectedUsers(selectedIds)
        adapter!!.notifyDataSetChanged()
    }

    override fun onCheckChanged(adapterId: Int, checkChangedPosition: Int, isChecked: Boolean) {
        if (isChecked) {
            // adapterId, not checkChangedPosition, is used as the index into recipientsList.
            selectedIds.put(recipientsList[adapterId].id, recipientsList[adapterId])
        } else {
            selectedIds.remove(recipientsList[adapterId].id)
        }
        binding.tvSelectedCount.text = getString(R.string.batches_selected, selectedIds.size)
    }

    /**
     * Required by CourseDetailView; this screen only uses the filters callback.
     */
    override fun onUsersFetched(
        showInitialLoader: Boolean,
        userList: ArrayList<ChatUser>,
        adapterId: Int,
        totalCount: Int,
        stopBroadcast: Boolean
    ) {
    }

    override fun onNoUsersFound() {
    }

    /**
     * Always returns true, so every row can be ticked.
     */
    class SelectableCallback : FilterListAdapter.SelectionChecker {
        override fun isCheckEnabled(): Boolean = true
    }

}
