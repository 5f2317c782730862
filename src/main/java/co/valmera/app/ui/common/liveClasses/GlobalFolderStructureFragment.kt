/*
 * Lets the user pick one folder from those that belong to a set of course ids, one level at a time
 * under a parent folder id, with paging and a debounced name search. onCreate reads the arguments
 * written by newInstance. The view model's folder LiveData feeds pages into a
 * FolderStructureAdapter, and picks and subfolder opens go to the host activity, which must
 * implement FolderSelectionListener. The first load and each search change clear the list and
 * fetch from the start; reaching the bottom while idle fetches the next page and appends it.
 */
package co.valmera.app.ui.common.liveClasses

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.FolderDetailsResult
import d9.BaseFragment
import d9.ResourceStatus
import extensions.isGreaterThan
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import co.valmera.app.databinding.FragmentGlobalFolderBinding
import ya.GlobalFolderViewModel

class GlobalFolderStructureFragment : BaseFragment(),
    FolderStructureAdapter.FolderStructureAdapterListener {
    lateinit var viewModel: GlobalFolderViewModel
    lateinit var binding: FragmentGlobalFolderBinding
    private lateinit var folderStructureAdapter: FolderStructureAdapter
    private var listener: FolderSelectionListener? = null
    private var parentFolderId: Int = 0
    private var courseIds: ArrayList<Int>? = null
    /**
     * Folder id to check first in the list; -1 means none and is also the default that newInstance
     * writes.
     */
    private var selectedParentFolderId: Int? = -1
    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null
    private var parentFolderName: String? = ""

    companion object {
        const val PARAM_SELECTED_PARENT_FOLDER_ID = "param_selected_parent_folder_id"
        const val PARAM_COURSE_IDS = "param_course_ids"
        const val PARAM_PARENT_FOLDER_ID = "param_parent_folder_id"
        const val PARAM_PARENT_FOLDER_NAME = "param_parent_folder_name"

        /**
         * Nulls are replaced before storing: a missing parent id becomes 0, a missing selection
         * -1, and a missing name the select_folder string.
         */
        fun newInstance(
            context: Context,
            courseIds: ArrayList<Int>, selectedParentFolderId: Int?,
            parentFolderId: Int?,
            parentFolderName: String? = null
        ): GlobalFolderStructureFragment {
            val bundle = Bundle().apply {
                putIntegerArrayList(PARAM_COURSE_IDS, courseIds)
                putInt(PARAM_PARENT_FOLDER_ID, parentFolderId ?: 0)
                putInt(PARAM_SELECTED_PARENT_FOLDER_ID, selectedParentFolderId ?: -1)
                putString(
                    PARAM_PARENT_FOLDER_NAME,
                    parentFolderName ?: context.getString(R.string.select_folder)
                )
            }
            return GlobalFolderStructureFragment().apply { arguments = bundle }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement FolderSelectionListener; any other host fails at attach
        // time with a RuntimeException.
        listener = if (context is FolderSelectionListener) {
            context
        } else {
            throw RuntimeException("$context must implement GlobalFolderStructureFragmentCallback")
        }
    }

    override fun onFolderSelected(folderDetailsResult: FolderDetailsResult) {
        // Only the first selection enables the button and makes it fully opaque; later selections
        // find it already enabled.
        if (!binding.btnDone.isEnabled) {
            binding.btnDone.isEnabled = true
            binding.btnDone.alpha = 1f
        }
    }

    override fun onSubFolderOpen(folderDetailsResult: FolderDetailsResult) {
            // Opening a subfolder is left to the host, which receives the folder and decides what
            // to show next.
            listener?.onFolderChanged(folderDetailsResult)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            courseIds = it.getIntegerArrayList(PARAM_COURSE_IDS)
            parentFolderId = it.getInt(PARAM_PARENT_FOLDER_ID)
            selectedParentFolderId = it.getInt(PARAM_SELECTED_PARENT_FOLDER_ID)
            parentFolderName = it.getString(PARAM_PARENT_FOLDER_NAME)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentGlobalFolderBinding.inflate(inflater, container, false)
        val view = binding.root

        injectDependencies(view)

        val factory = vmFactory
        viewModel = ViewModelProvider(this, factory).get(GlobalFolderViewModel::class.java)

        observeFolders()

        setupViews(view)

        // The first load runs after setupViews because loadFolders calls clearFolders on the
        // adapter created there.
        loadFolders(true)

        return view
    }

    fun setupViews(view: View) {
        folderStructureAdapter = FolderStructureAdapter(
            arrayListOf(),
            this,
            selectedParentFolderId
        )

        binding.rvFolders.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = folderStructureAdapter
        }

        binding.ivBack.setOnClickListener {
            requireActivity().onBackPressed()
        }

        binding.btnDone.setOnClickListener {
            // With no row selected, getSelectedFolder would index -1, so a tap is ignored until
            // something is chosen.
            if (folderStructureAdapter.getSelectedPosition() != RecyclerView.NO_POSITION) {
                listener?.onFolderPicked(folderStructureAdapter.getSelectedFolder())
            }
        }

        binding.rvFolders.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // A page is requested only when the list cannot scroll further down, scrolling has
                // stopped, no request is in flight and the view model reports more pages; the
                // in-flight check keeps repeated idle events from sending duplicate requests.
                if (!recyclerView.canScrollVertically(1)) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (!viewModel?.isLoading()!!) {
                            if (viewModel?.hasMorePages() == true) {
                                loadFolders(false)
                            }
                        }
                    }
                }
            }
        })

            binding.btnDone.run {
            }

        setupSearch()
    }

    private fun loadFolders(clearList: Boolean) {
        // Nothing is fetched when no course ids were passed in the arguments.
        courseIds?.let { courseIds ->
            if (clearList) {
                // A fresh load empties the adapter first, because successful results are appended
                // to the rows instead of replacing them.
                folderStructureAdapter.clearFolders()
            }
            viewModel?.fetchFolders(
                clearList,
                courseIds,
                parentFolderId,
                viewModel?.getSearchTerm(),
            )
        }
    }

    private fun updateEmptyState() {
        binding.layoutEmptyState.llEmptyState.visibility = View.VISIBLE
        binding.llFolders.visibility = View.GONE
        // With no search term, the search box and its divider are hidden; with a term, the empty
        // message is set to the no-folder-found text.
        if(viewModel?.getSearchTerm().isNullOrEmpty()) {
            binding.layoutSearch.llSearch.visibility = View.GONE
            binding.viewSearchDivider.visibility = View.GONE
        }
        else{
            binding.layoutEmptyState.tvEmptyMessage.text = requireContext().getString(R.string.no_folder_found)
        }
    }
    private fun observeFolders() {
        viewModel.getFoldersLiveData().observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()

                ResourceStatus.ERROR -> {
                    hideLoading()
                    updateEmptyState()
                }

                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    resource.data?.let { result ->
                        result.folderDetailsResult?.let {
                            // Each successful page is appended; an empty or missing page leaves
                            // the rows as they are.
                            if(it.size.isGreaterThan(0)) {
                                folderStructureAdapter.addFolders(it)
                            }
                        }
                    }
                    // Emptiness is judged from all rows in the adapter, not from the last page, so
                    // an empty later page does not hide rows already shown.
                    if(!folderStructureAdapter.itemCount.isGreaterThan(0)) {
                        updateEmptyState()
                    }
                    else {
                        binding.layoutEmptyState.llEmptyState.visibility = View.INVISIBLE
                        binding.llFolders.visibility = View.VISIBLE
                    }
                    // The title joins the parent folder name and the folder count from the
                    // response; for example, a name of Science and a count of 12 give Science
                    // (12).
                    binding.tvTitle.text =
                        "$parentFolderName (${resource.data?.folderCount})"
                }

                else -> { }
            }
        }
    }

    private fun injectDependencies(view: View) {
        getAppComponent().inject(this)
    }



    interface FolderSelectionListener {
        fun onFolderPicked(folderDetailsResult: FolderDetailsResult)
        fun onFolderChanged(folderDetailsResult: FolderDetailsResult)
    }

     private fun setupSearch() {
        binding.layoutSearch.ivFilter.visibility = View.GONE

        binding.layoutSearch.etSearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Text is forwarded only once searchSubject exists, and it is trimmed so that
                // leading or trailing spaces do not change the term.
                searchSubject?.onNext(s.toString().trim())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        searchSubject = PublishSubject.create()
        // Only the last text after 750 ms without typing passes the debounce, so typing a word
        // sends one request; results are handled on the main thread because loadFolders touches
        // the adapter and views.
        searchDisposable = searchSubject
            ?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ input ->
                viewModel?.setSearchTerm(if (input?.isNotEmpty() == true) input else null)
                // An empty input is stored as a null search term, and each search reloads from a
                // cleared list.
                loadFolders(true)
            }, { throwable -> throwable.printStackTrace() })
    }
}
