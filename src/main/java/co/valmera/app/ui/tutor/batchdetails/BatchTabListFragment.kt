/*
 * Abstract fragment that fetches a batch's items for one tab path, keeps them as raw JSON and
 * rebuilds one TextView per item. Subclasses supply tab and batchCode and may override itemText,
 * onItemClicked or fetchItems. initViews, loadData and refreshData all go through loadItems. Its
 * subscriptions are cleared when the view is destroyed.
 */
package co.valmera.app.ui.tutor.batchdetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.databinding.FragmentBatchTabListBinding
import com.google.gson.JsonObject
import d9.BaseFragment
import data.DataManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * A batch tab that lists what the server holds for the batch under one path (notices, tests,
 * homework...), one line per item, or says that there is none.
 */
abstract class BatchTabListFragment : BaseFragment() {
    lateinit var binding: FragmentBatchTabListBinding
    /**
     * Holds the running requests; onDestroyView clears it and so drops pending responses.
     */
    val disposables = CompositeDisposable()
    /** What co-owners may do in the batch, as the host last handed it on. */
    var settings: BatchCoownerSettings? = null
    /**
     * Replaced as a whole on each successful load, keeping the server's order.
     */
    val items = ArrayList<JsonObject>()

    /** The list's path under the batch, as in batches/{code}/{tab}. */
    abstract val tab: String

    /** The batch code the list belongs to; null leaves the tab empty. */
    abstract fun batchCode(): String?

    /** What one item's line says: its title, then its subtitle where it has one. */
    open fun itemText(item: JsonObject): String {
        val title = item.get("title")?.asString ?: ""
        // A JSON null subtitle is filtered out before asString, which Gson cannot apply to
        // JsonNull. For example, title "Quiz" with subtitle "Ch 2" gives "Quiz · Ch 2", and with
        // no subtitle just "Quiz".
        val subtitle = item.get("subtitle")?.takeIf { !it.isJsonNull }?.asString
        return if (subtitle.isNullOrEmpty()) title else "$title · $subtitle"
    }

    open fun onItemClicked(item: JsonObject) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentBatchTabListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun initViews(view: View) {
        loadItems()
    }

    /** The request for the list; with no batch there is none. */
    open fun fetchItems(dataManager: DataManager): Observable<JsonObject>? {
        val code = batchCode() ?: return null
        return dataManager.fetchBatchTabItems(dataManager.getAccessToken(), code, tab)
    }

    fun loadItems() {
        val dataManager = getAppComponent().dataManager()
        // With no request (no batch code) it returns before any loading flag is touched.
        val request = fetchItems(dataManager) ?: return
        // setDataLoaded is called as soon as a request starts, while isLoaded is set only when a
        // response succeeds.
        setDataLoaded(true)
        isLoading = true
        disposables.add(
            request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    isLoading = false
                    isLoaded = true
                    items.clear()
                    // A response without a data array leaves the list empty; each element has to
                    // be a JSON object.
                    response.getAsJsonArray("data")?.forEach { items.add(it.asJsonObject) }
                    showItems()
                }, {
                    isLoading = false
                    onError(it.message)
                })
        )
    }

    private fun showItems() {
        // The response can land after the view is gone; the items are still stored then.
        if (view == null) return
        binding.layoutItems.removeAllViews()
        for (item in items) {
            val line = TextView(requireContext())
            line.text = itemText(item)
            line.setPadding(0, 16, 0, 16)
            line.setOnClickListener { onItemClicked(item) }
            binding.layoutItems.addView(line)
        }
        binding.tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    // ---- free resources ----
    /** The tags a list is narrowed to (the free resources' filter); none lists everything. */
    private var selectedTags: ArrayList<NameId>? = null

    /**
     * Stores the given list itself, so later ticks on its NameId items show in selectedTagIds.
     * Tags 3 (ticked), 7 (not) and 9 (ticked) give "3,9"; none ticked, or no list set, gives null.
     */
    fun setSelectedTags(tags: ArrayList<NameId>) {
        selectedTags = tags
    }

    /** The ids of the ticked tags, joined by commas, as the server narrows by them; none gives null. */
    fun selectedTagIds() = selectedTags?.filter { it.isSelected }?.joinToString(",") { it.id.toString() }?.ifEmpty { null }

    override fun loadData() = loadItems()

    fun refreshData() = loadItems()

    override fun onDestroyView() {
        // Uses clear rather than dispose, so the same container accepts new requests if the view
        // is created again.
        disposables.clear()
        super.onDestroyView()
    }
}
