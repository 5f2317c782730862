/*
 * Lets the user pick several Selectable items from a list passed in the launching intent, and
 * returns the choice as an activity result. onCreate reads the full list and the preselected list
 * from extras, gives both to a MultipleSelectionAdapter, and feeds the search field through a
 * debounced PublishSubject into the adapter's filter. The adapter holds the live selection in its
 * map. The done button copies that map into selectedItems and finishes.
 */
package co.valmera.app.ui.common.utils.multipleselection

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Selectable
import co.valmera.app.databinding.MultipleSelectionBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class MultipleSelectionActivity : BaseActivity() {

    companion object

    /**
     * Full list given to the adapter; it is replaced by the intent copy when the extra is present
     * and is sent back unchanged in the result.
     */
    private var selectableItems: ArrayList<Selectable> = ArrayList()
    /**
     * Holds the preselected items on entry. It is cleared and refilled from the adapter's map only
     * when done is pressed.
     */
    private var selectedItems: ArrayList<Selectable> = ArrayList()
    private lateinit var binding: MultipleSelectionBinding
    private var searchEditText: EditText? = null
    /**
     * Assigned only after the text watcher is attached; until then the watcher's ?. call drops any
     * text change.
     */
    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MultipleSelectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (intent.hasExtra("extra_selectable_items")) {
            selectableItems = ArrayList(intent.getParcelableArrayListExtra("extra_selectable_items"))
            // A non-empty list shows the content and the count; an empty one shows the empty-state
            // view instead.
            if (selectableItems.isNotEmpty()) {
                binding.ctvSelectedCount.visibility = View.VISIBLE
                binding.ctvSelectedCount.text = String.format(getString(R.string.batches_size, selectableItems.size))
                binding.llEmptyState.visibility = View.GONE
                binding.layoutContent.visibility = View.VISIBLE

                // Announcement mode relabels the action button and hides search, so typing never
                // drives filter in that mode.
                if(intent.hasExtra("extra_type") && intent.getStringExtra("extra_type") == "TYPE_MULTI_ANNOUNCEMENT"){
                    binding.ctvFilter.text = getString(R.string.done)
                    binding.etSearch.visibility = View.GONE
                }
            } else {
                binding.ctvSelectedCount.visibility = View.GONE
                binding.llEmptyState.visibility = View.VISIBLE
                binding.layoutContent.visibility = View.GONE
            }
        }
        if (intent.hasExtra("extra_selected_items")) {
            selectedItems = ArrayList(intent.getParcelableArrayListExtra("extra_selected_items"))
        }

        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            title = getString(R.string.select_batches)
            setDisplayHomeAsUpEnabled(true)
        }

        val adapter = MultipleSelectionAdapter(selectableItems)
        // Preselected ids go into the adapter's map before it is attached, so the first bind
        // already shows them checked.
        adapter.addSelectedItems(selectedItems)
        adapter.setSelectionListener(object : MultipleSelectionAdapter.SelectionCountListener {
            override fun onSelectionCountChanged(count: Int) {
                // count is the value the adapter's filter passes, which is the number of rows
                // matching the query; for example, 0 hides the count and the done button.
                if (count > 0) {
                    binding.ctvSelectedCount.visibility = View.VISIBLE
                    binding.ctvSelectedCount.text = String.format(getString(R.string.batches_size, count))
                    binding.llEmptyState.visibility = View.GONE
                    binding.ctvFilter.visibility = View.VISIBLE
                } else {
                    binding.ctvSelectedCount.visibility = View.GONE
                    binding.llEmptyState.visibility = View.VISIBLE
                    binding.ctvFilter.visibility = View.GONE
                }
            }
        })
        binding.rv.adapter = adapter
        binding.rv.layoutManager = LinearLayoutManager(this)
        searchEditText = findViewById(R.id.et_search)
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A cleared field emits an empty query, so deleting the whole query also reaches
                // the filter.
                if (s != null)
                    searchSubject?.onNext(s.toString().trim())
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        searchSubject = PublishSubject.create()
        // debounce emits a query only after 750 ms with no newer text, so typing "ab" quickly
        // yields a single filter("ab"). The debounce timer runs on RxJava's computation scheduler,
        // and observeOn brings the result back to the main thread, where the adapter updates its
        // views.
        searchDisposable = searchSubject?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(adapter::filter) { obj: Throwable -> obj.printStackTrace() }

        binding.ctvFilter.setOnClickListener {
            selectedItems.clear()
            // The map is a HashMap, so the returned list follows hash order, not the order rows
            // were shown.
            for (selectable in adapter.getSelectedMap().entries) {
                selectedItems.add(selectable.value)
            }
            val returnIntent = Intent()
            returnIntent.putParcelableArrayListExtra("extra_selectable_items", selectableItems)
            // Both lists are returned under the same keys this activity reads on start.
            returnIntent.putParcelableArrayListExtra("extra_selected_items", selectedItems)
            setResult(RESULT_OK, returnIntent)
            finish()
        }

        searchEditText?.setOnClickListener {
            searchEditText?.isEnabled = true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up is routed to onBackPressed, so it leaves the same way as the back key, without
        // running the done handler.
        if(item.itemId == android.R.id.home){
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
