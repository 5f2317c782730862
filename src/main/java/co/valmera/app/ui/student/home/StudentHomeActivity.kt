/*
 * Fetches the bottom tabs and the in-app roadblock through StudentHomeViewModel and reacts to each
 * through LiveData. When tabs arrive, setupTabs builds one pager page and one bottom-navigation
 * item per tab, using the tab's index as the menu item id, so a page position and an item id are
 * interchangeable in both directions. Search runs through StudentSearchPresenter, attached in
 * onCreate and detached in onDestroy, which reports back through onSearchResults. The query dialog
 * gets a SearchQueryListener built from the dialog and this activity.
 */
package co.valmera.app.ui.student.home

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import adapters.BatchDetailsPagerAdapter
import batches.BatchesFragment
import co.valmera.app.R
import co.valmera.app.data.model.search.StudentSearchResponse
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.databinding.ActivityStudentHomeBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment
import com.bumptech.glide.Glide
import d9.BaseFragment
import d9.ResourceStatus
import dialogs.InputDialogFragment
import grow.GrowFragment
import placeholder.EmptyFragment
import profile.ProfileFragment
import storelist.StoreListFragment
import timetable.TimetableFragment
import viewmodel.StudentHomeViewModel

/**
 * The student's home: the server's tabs (at most five) in the bottom navigation, each a page of the
 * pager, an in-app roadblock over them when the server has one, and a search over the student's
 * batches and the free videos.
 */
class StudentHomeActivity : BaseActivity(), BatchesFragment.BatchesListener, TimetableFragment.TimetableListener,
    ChatsListFragment.ChatTabListener, ProfileFragment.ProfileListener, StudentSearchPresenter.SearchView {

    private lateinit var binding: ActivityStudentHomeBinding
    private lateinit var viewModel: StudentHomeViewModel
    lateinit var presenter: StudentSearchPresenter
    /**
     * Created lazily, which in practice means on the first setupTabs call.
     */
    private val pages by lazy { BatchDetailsPagerAdapter(supportFragmentManager) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStudentHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, vmFactory)[StudentHomeViewModel::class.java]
        // Injection fills presenter, so onAttach must come after it.
        getAppComponent().inject(this)
        presenter.onAttach(this)
        binding.btnSearch.setOnClickListener { openSearch() }
        viewModel.getBottomTabsLiveData().observe(this, HomeFunctionObserver {
            when (it.status) {
                ResourceStatus.LOADING -> showProgressDialog()
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    // Tabs beyond the fifth are dropped. A success without a tab list builds no
                    // pages at all.
                    it.data?.data?.tabs?.let { tabs -> setupTabs(ArrayList(tabs.take(5))) }
                }
                else -> dismissProgressDialog()
            }
        })
        // Only the first roadblock is used. Its creative is loaded as a bitmap with submit(), and
        // RoadblockImageListener receives the outcome together with that roadblock.
        viewModel.getInAppRoadblockLiveData().observe(this, HomeFunctionObserver { response ->
            response.data?.firstOrNull()?.let { roadblock ->
                Glide.with(this).asBitmap().load(roadblock.creative)
                    .listener(RoadblockImageListener(roadblock, this)).submit()
            }
        })
        viewModel.fetchBottomTabs()
        viewModel.fetchInAppData()
    }

    fun getBinding() = binding

    fun getViewModel() = viewModel

    fun getSearchPresenter() = presenter

    private fun setupTabs(tabs: ArrayList<BottomTabs>) {
        val menu = binding.bottomNavigation.menu
        // Each tab's screen key picks its fragment. SCREEN_HOME and SCREEN_GROW both get a
        // GrowFragment, and unknown keys get an EmptyFragment, so page indices still line up with
        // menu ids.
        tabs.forEachIndexed { index, tab ->
            pages.addFragment(when (tab.screen) {
                "SCREEN_HOME", "SCREEN_GROW" -> GrowFragment.newInstance(tab.query, null, false, tab.screen)
                "SCREEN_BATCHES" -> BatchesFragment.newInstance(null, null)
                "SCREEN_TIMETABLE" -> TimetableFragment.newInstance()
                "SCREEN_CHATS" -> ChatsListFragment.newInstance(null)
                "SCREEN_PROFILE" -> ProfileFragment.newInstance(viewModel.getUserModel().id, "")
                "SCREEN_STORE" -> StoreListFragment.newInstance(tab.query, null, false)
                else -> EmptyFragment()
            }, tab.name)
            // The menu item id is the tab index, so the third tab gets id 2, which is also its
            // pager position. onPageSelected and the navigation listener both rely on this.
            menu.add(Menu.NONE, index, Menu.NONE, tab.name).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            // Icons arrive asynchronously, and MenuIconTarget receives each bitmap with the same
            // index.
            tab.imageUrl?.let { Glide.with(this).asBitmap().load(it).into(MenuIconTarget(this, index)) }
        }
        binding.viewPager.adapter = pages
        // Keeping every page alive means each tab's fragment is created once and is not destroyed
        // when swiped away.
        binding.viewPager.offscreenPageLimit = pages.count
        binding.viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // findItem(position) finds the right item only because ids equal positions.
                binding.bottomNavigation.menu.findItem(position)?.isChecked = true
                (pages.getItem(position) as BaseFragment).let { if (it.isAdded && !it.isDataLoaded()) it.loadData() }
            }
        })
        // Selecting an item moves the pager, and the page change then checks the item and triggers
        // loading through onPageSelected.
        binding.bottomNavigation.setOnNavigationItemSelectedListener { item ->
            binding.viewPager.currentItem = item.itemId
            true
        }
    }

    /**
     * False before any tabs exist. Otherwise true only while the current page is the chats list.
     */
    override fun isChatTabSelected() =
        pages.count > 0 && pages.getItem(binding.viewPager.currentItem) is ChatsListFragment

    private fun openSearch() {
        val dialog = InputDialogFragment.newInstance(getString(R.string.search), getString(R.string.cancel),
            getString(R.string.search), getString(R.string.search), false, null)
        dialog.setListener(SearchQueryListener(dialog, this))
        dialog.show(supportFragmentManager, InputDialogFragment.TAG)
    }

    override fun onSearchResults(query: String, results: ArrayList<StudentSearchResponse.Result>) {
        // No results shows a toast instead of a dialog. Otherwise the names are listed in a dialog
        // with no action for individual items.
        if (results.isEmpty()) {
            showToast(getString(R.string.no_results_found))
            return
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.results_for_query, query))
            .setItems(results.map { it.name }.toTypedArray(), null)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    override fun onDestroy() {
        // Pairs with onAttach in onCreate.
        presenter.onDetach()
        super.onDestroy()
    }
}
