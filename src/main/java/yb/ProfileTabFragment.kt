/*
 * Shows one profile tab as a list of text rows built in code, one per server item, with an empty
 * text when there are none. The arguments carry the user's metadata and the tab, set through
 * withArgs. Loading waits for the view: loadData either loads at once or flags a pending load that
 * onViewCreated runs. Subclasses can override load to fetch other data and reuse showItems, and
 * hook onItemsShown, which runs after success or failure.
 */
package yb

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.databinding.FragmentProfileTabBinding
import d9.BaseFragment
import data.DataManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import jc.ViewUtils

/**
 * A profile tab: its rows, a title and a line under it each, as the server lists them for the
 * user and the tab. Loads when the profile screen shows the tab (loadData).
 */
open class ProfileTabFragment : BaseFragment() {
    /**
     * Null before onCreateView and after onDestroyView; showItems returns early while it is null.
     */
    protected var binding: FragmentProfileTabBinding? = null
    /**
     * Cleared, not disposed, in onDestroyView, so the fragment can load again when its view is
     * recreated.
     */
    protected val disposables = CompositeDisposable()

    /**
     * Read from the arguments on each access; throws when no arguments were set or the entry is
     * missing.
     */
    protected val metaData get() = requireArguments().getSerializable(ARG_META_DATA) as MetaData
    protected val tab get() = requireArguments().getSerializable(ARG_TAB) as Tab

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentProfileTabBinding.inflate(inflater, container, false).also { binding = it }.root

    /**
     * Set when loadData runs before the view exists, and consumed once by onViewCreated.
     */
    private var pendingLoad = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (pendingLoad) {
            pendingLoad = false
            load()
        }
    }

    /** Loads the tab now, or once its views exist when the pager has not made them yet. */
    override fun loadData() {
        // Marked as loaded when the request is made, before any answer arrives.
        setDataLoaded(true)
        if (binding == null) pendingLoad = true else load()
    }

    protected open fun load() {
        val dataManager = getAppComponent().dataManager()
        // A null tabName is sent as -1, and a null data list shows as an empty tab.
        disposables.add(
            dataManager.fetchProfileTabItems(dataManager.getAccessToken(), metaData.userId, tab.tabName ?: -1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    showItems(response.data.orEmpty().map { it.title to it.subtitle })
                    // Runs after the rows are added, so an override already sees them.
                    onItemsShown()
                }, {
                    // Called on failure too, before the error is shown.
                    onItemsShown()
                    onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    /** Called once the tab's answer (or its error) has arrived. */
    protected open fun onItemsShown() {}

    protected fun showItems(rows: List<Pair<String?, String?>>, onClick: ((Int) -> Unit)? = null) {
        val binding = binding ?: return
        binding.items.removeAllViews()
        // The empty text shows only when there are no rows.
        binding.emptyText.visibility = ViewUtils.toVisibility(rows.isEmpty())
        val padding = ViewUtils.dpToPx(16f)
        // Each row is a plain TextView padded 16 dp on every side; e.g. title "Batch" with
        // subtitle "Morning" reads on two lines, and a missing subtitle shows the title alone.
        rows.forEachIndexed { position, (title, subtitle) ->
            val row = TextView(requireContext())
            row.text = if (subtitle.isNullOrEmpty()) title else "$title\n$subtitle"
            row.setPadding(padding, padding, padding, padding)
            // onClick gets the row index, so the caller maps it back to its own list.
            onClick?.let { row.setOnClickListener { it(position) } }
            binding.items.addView(row)
        }
    }

    override fun onDestroyView() {
        // Drops pending answers so none reach a destroyed view.
        disposables.clear()
        binding = null
        super.onDestroyView()
    }

    companion object {
        const val ARG_META_DATA = "ARG_META_DATA"
        const val ARG_TAB = "ARG_TAB"

        /**
         * Returns the same fragment, typed as its own subclass, so it can be chained right after
         * construction.
         */
        fun <F : ProfileTabFragment> F.withArgs(metaData: MetaData, tab: Tab): F = apply {
            arguments = Bundle().apply {
                putSerializable(ARG_META_DATA, metaData)
                putSerializable(ARG_TAB, tab)
            }
        }
    }
}
