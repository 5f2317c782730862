/*
 * Hosts up to three pages (study material, video resources and free tests) in a ViewPager whose
 * tabs and toolbar title come from intent extras, mostly deeplink ones. onCreate copies those
 * extras into the view model before any view is built, because the toolbar and pager read the tab
 * models and title from it. Two LiveData streams on the view model drive a shared progress dialog.
 * One streams a video fetch that can open a player deeplink. The other streams a tag list that
 * feeds a multi-select screen, whose result is pushed back into the study-material and video
 * fragments held in the fragment fields.
 */
package co.valmera.app.ui.common.freeresources

import adapters.BatchDetailsPagerAdapter
import analytics.Analytics
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.ResourceStatusModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.tabs.StudyMaterialTabModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.signup.SignUpAnalytics
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity
import com.google.gson.Gson
import config.AppConfig
import d9.BaseFragment
import d9.ResourceStatus
import co.valmera.app.databinding.ActivityFreeResourcesBinding
import extensions.decodeValue
import extensions.hasValue
import extensions.isEncodedValue
import extensions.isTabInterChanged
import freetest.FreeTestFragment
import pf.ResourcesFragment
import sa.StudyMaterialFragment
import utils.AppConstants
import mj.DeeplinkHandler
import mj.ContentHelper.ResourceContentType
import viewmodel.FreeResourcesViewModel
import java.util.Locale

/**
 * Also acts as the listener for its three page fragments, which call back through canSwipePages,
 * setSwipeEnabled and refreshVisibleFragments.
 */
class FreeResourcesActivity : BaseActivity(), ResourcesFragment.ResourcesListener, StudyMaterialFragment.StudyMaterialListener, FreeTestFragment.FreeTestListener {

    /**
     * Assigned in setupViewModel, the first step after inflating the layout; every later step in
     * onCreate reads it, so it must stay first.
     */
    lateinit var viewModel: FreeResourcesViewModel

    private lateinit var pagerAdapter: BatchDetailsPagerAdapter
    /**
     * References to the pager's page fragments; each stays null when no tab of its type exists, so
     * every use goes through a safe call.
     */
    private var studyMaterialFragment: StudyMaterialFragment? = null
    private var resourcesFragment: ResourcesFragment? = null
    private var freeTestFragment: FreeTestFragment? = null
    private lateinit var binding: ActivityFreeResourcesBinding


    /**
     * Builds the event arguments from the user stored in preferences, read once per field, and
     * logs them under a fixed event name.
     */
    private fun trackScreenEvent() {
        val args = HashMap<String, Any>()
        args["mobile"] = viewModel.getUserFromPrefs().mobile
        args["username"] = viewModel.getUserFromPrefs().name
        Log.e("testing", viewModel.getUserFromPrefs().toString())
        SignUpAnalytics.getInstance(this).logEvent(ValmeraApplication.appContext, "free_resource_event", Analytics.toBundle(args))

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFreeResourcesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Order matters: applyDeeplinkExtras fills title and tabs before setupUi reads them, and
        // selectTabFromIntent needs the tabs that setupViewPager creates. A finish() inside
        // applyDeeplinkExtras does not stop the remaining steps.
        setupViewModel()
        applyDeeplinkExtras()
        setupUi()
        selectTabFromIntent()
        loadVideoFromIntent()

        // The screen event is logged only when the configured app id equals this literal.
        if (AppConfig.getAppId() == "9183") {
            trackScreenEvent()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The filter option is inflated only when filtering is enabled. The method returns true
        // either way, so the menu is shown even if it is empty.
        if (viewModel.isFilterEnabled) {
            menuInflater.inflate(R.menu.menu_single_option, menu)
            menu.findItem(R.id.option_1).run {
                title = ""
                // The title is blanked so only the icon shows; the red-dot variant marks that at
                // least one tag is currently selected.
                if (hasSelectedTags()) {
                    icon = ContextCompat.getDrawable(this@FreeResourcesActivity, R.drawable.ic_filter_red_dot_color_white_22dp)
                } else {
                    icon = ContextCompat.getDrawable(this@FreeResourcesActivity, R.drawable.ic_filter_color_white_20dp)
                }
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> {
                finish()
                return true
            }

            item.itemId == R.id.option_1 -> {
                //open filter
                viewModel.toggleFilter()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun canSwipePages() = true
    /**
     * Swiping is always allowed, so requests to change it are ignored.
     */
    override fun setSwipeEnabled(enabled: Boolean) {}
    override fun refreshVisibleFragments() {
        resourcesFragment?.run {
            // Loads only fragments that are attached, visible and not yet loaded, so repeated
            // calls do not refetch data already shown.
            if (isAdded && isVisible && !isDataLoaded())
                loadData()
        }

        studyMaterialFragment?.run {
            if (isAdded && isVisible && !isDataLoaded())
                loadData()
        }

        freeTestFragment?.run {
            if (isAdded && isVisible && !isDataLoaded())
                loadData()
        }
    }

    private fun setupViewModel() {
        appComponent.inject(this)
        viewModel = ViewModelProvider(this, vmFactory).get(FreeResourcesViewModel::class.java)
    }

    private fun applyDeeplinkExtras() {
        // The title defaults to the study-material string and is replaced only by a non-empty
        // deeplink name. Without DEEPLINK_SOURCE the method returns here, leaving the tab models
        // as the view model already holds them.
        viewModel.toolbarTitle = getString(R.string.study_material)
        if (intent.getStringExtra("DEEPLINK_TOOLBAR_NAME").hasValue())
            viewModel.toolbarTitle = intent.getStringExtra("DEEPLINK_TOOLBAR_NAME")

        val deeplinkSource = intent.getStringExtra("DEEPLINK_SOURCE") ?: return
        viewModel.source = deeplinkSource

        // handle deeplink with screen type
        when (deeplinkSource) {
            "SCREEN_MATERIAL" -> {
                // check if tab inter-changed
                if (intent.getStringExtra("TAB_INTER_CHANGED").isTabInterChanged()) {
                    // In the interchanged layout the video tab comes first, but the names keep
                    // their extra keys. For example, with SECOND_TAB_NAME "LECTURES" and
                    // FIRST_TAB_NAME "NOTES", page one is video titled "LECTURES" and page two is
                    // study material titled "NOTES".
                    if (intent.getStringExtra("DEEPLINK_SECOND_TAB_NAME").hasValue()) {
                        viewModel.firstTab = StudyMaterialTabModel(type = "video", name = intent.getStringExtra("DEEPLINK_SECOND_TAB_NAME"))
                    } else {
                        viewModel.firstTab = StudyMaterialTabModel(type = "video", name = "video".uppercase(Locale.ROOT))
                    }
                    if (intent.getStringExtra("DEEPLINK_FIRST_TAB_NAME").hasValue()) {
                        viewModel.secondTab = StudyMaterialTabModel("studyMaterial", intent.getStringExtra("DEEPLINK_FIRST_TAB_NAME"))
                    } else {
                        viewModel.secondTab = StudyMaterialTabModel("studyMaterial", "STUDY MATERIAL")
                    }
                } else {
                    // Normal order: study material first, video second, each falling back to a
                    // fixed upper-case title when its name extra is empty.
                    if (intent.getStringExtra("DEEPLINK_FIRST_TAB_NAME").hasValue()) {
                        viewModel.firstTab = StudyMaterialTabModel("studyMaterial", intent.getStringExtra("DEEPLINK_FIRST_TAB_NAME"))
                    } else {
                        viewModel.firstTab = StudyMaterialTabModel("studyMaterial", "STUDY MATERIAL")
                    }
                    if (intent.getStringExtra("DEEPLINK_SECOND_TAB_NAME").hasValue()) {
                        viewModel.secondTab = StudyMaterialTabModel("video", intent.getStringExtra("DEEPLINK_SECOND_TAB_NAME"))
                    } else {
                        viewModel.secondTab = StudyMaterialTabModel("video", "video".uppercase(Locale.ROOT))
                    }
                }
            }
            "SCREEN_MATERIAL_V2" -> {
                // parse firstTab
                if (intent.getStringExtra("DEEPLINK_FIRST_TAB_DETAILS").hasValue()) {
                    // Each tab arrives as a JSON StudyMaterialTabModel, and malformed JSON makes
                    // Gson throw. The first tab is parsed only when non-empty, while the second
                    // and third are parsed whenever the extra is present.
                    viewModel.firstTab = Gson().fromJson(intent.getStringExtra("DEEPLINK_FIRST_TAB_DETAILS"), StudyMaterialTabModel::class.java)
                }

                // parse secondTab
                intent.getStringExtra("DEEPLINK_SECOND_TAB_DETAILS")?.run {
                    viewModel.secondTab = Gson().fromJson(this, StudyMaterialTabModel::class.java)
                }

                // parse thirdTab
                intent.getStringExtra("DEEPLINK_THIRD_TAB_DETAILS")?.run {
                    viewModel.thirdTab = Gson().fromJson(this, StudyMaterialTabModel::class.java)
                }

                // category visibility
                if (intent.hasExtra("DEEPLINK_TO_SHOW_CATEGORY")) {
                    // showCategory is changed only when the extra exists, so an absent extra keeps
                    // the view model's current value.
                    viewModel.showCategory = intent.getBooleanExtra("DEEPLINK_TO_SHOW_CATEGORY", false)
                }

                //set default tabs if no info is received
                if (viewModel.firstTab == null && viewModel.secondTab == null && viewModel.thirdTab == null) {
                    // The defaults apply only when all three tabs are null; a single parsed tab
                    // suppresses them entirely.
                    viewModel.firstTab = StudyMaterialTabModel(type = "studyMaterial", name = "STUDY MATERIAL")
                    viewModel.secondTab = StudyMaterialTabModel(type = "video", name = "video".uppercase(Locale.ROOT))
                }
            }
            else -> {
                // unknown screen type
                finish()
            }
        }

    }

    private fun setupUi() {
        observeViewModel()
        setupToolbar()
        setupViewPager()
    }

    private fun observeViewModel() {
        // Both streams share one progress dialog: LOADING shows it, and SUCCESS or ERROR dismiss
        // it. Only SUCCESS with non-null data is passed on.
        viewModel.resourceStatus.observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }

                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    it.data?.run(::handleResourceStatus)
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                }

                else -> {}
            }
        }

        viewModel.tagList.observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> showProgressDialog()

                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    it.data?.run(::onTagsReceived)
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                }

                else -> {}
            }
        }
    }

    private fun setupToolbar() {
        // Also re-run from onActivityResult, where it reapplies the toolbar and the view model's
        // title.
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)

        supportActionBar?.run {
            title = viewModel.toolbarTitle
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Builds one page per non-null tab in first, second, third order; a tab with a null or unknown
     * type gets no page.
     */
    private fun setupViewPager() {
        // Page positions follow the order in which tabs are added below, skipping any tab that
        // yields no fragment.
        pagerAdapter = BatchDetailsPagerAdapter(supportFragmentManager)
        val tabList = mutableListOf<StudyMaterialTabModel>()

        viewModel.firstTab?.run {
            tabList.add(this)
        }

        viewModel.secondTab?.run {
            tabList.add(this)
        }

        viewModel.thirdTab?.run {
            tabList.add(this)
        }

        // Destructures each tab model's first two components as type and name.
        tabList.forEach { (type, name) ->
            val pageIndex = pagerAdapter.getPageIndex(type)
            // Looks up a fragment the FragmentManager already holds for this page, for example
            // after recreation, so a new instance is created only when none exists.
            var fragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, pageIndex)
            // The fragment fields are assigned for new and reused fragments alike, so
            // refreshVisibleFragments and onActivityResult reach the instances in the pager.
            if (fragment == null && type != null) {
                // Only "studyMaterial", "video" and "test" map to fragments; any other type leaves
                // fragment null and the tab is dropped.
                fragment = when (type) {
                    "studyMaterial" -> {
                        StudyMaterialFragment.newInstance(viewModel.isFilterEnabled).also {
                            studyMaterialFragment = it
                        }
                    }
                    "video" -> {
                        ResourcesFragment.newInstance(null, null, true, 0, viewModel.isFilterEnabled).also {
                            resourcesFragment = it
                        }
                    }
                    "test" -> {
                        FreeTestFragment.newInstance(null, viewModel.isFilterEnabled).also {
                            freeTestFragment = it
                        }
                    }
                    else -> null
                }
            }
            when (fragment) {
                is StudyMaterialFragment -> studyMaterialFragment = fragment
                is ResourcesFragment -> resourcesFragment = fragment
                is FreeTestFragment -> freeTestFragment = fragment
            }
            if (fragment != null) pagerAdapter.addFragment(fragment, name)
        }

        binding.viewPager.adapter = pagerAdapter
        // Setting the limit to the page count keeps every page alive, so switching tabs does not
        // recreate fragments.
        binding.viewPager.offscreenPageLimit = pagerAdapter.count
        binding.tabLayout.setupWithViewPager(binding.viewPager)
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(page: Int) {
                (pagerAdapter.getItem(page) as BaseFragment).run {
                    if (!isDataLoaded())
                        loadData()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(page: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })
    }

    private fun loadVideoFromIntent() {
        // The video id may arrive encoded and is decoded before use; a null or empty id skips the
        // fetch.
        var videoId = intent.getStringExtra("PARAM_VIDEO_ID")
        if (videoId.isEncodedValue())
            videoId = videoId.decodeValue()

        if (!TextUtils.isEmpty(videoId))
            // The organisation id string resource is parsed with toInt, which throws if it is not
            // numeric.
            viewModel.fetchVideo(
                    videoId!!,
                    getString(R.string.valmera_org_id).toInt()
            )
    }

    private fun handleResourceStatus(model: ResourceStatusModel) {
        // The player opens only when the video status equals the YES flag and a YouTube key is
        // present. A YES status with an empty key shows nothing, while any other status shows the
        // server message or the fallback text.
        if (model.resourceStatusData?.videoStatus == AppConstants.FlagValue.YES.value) {
            val youtubeKey = model.youtubeKey
            if (!TextUtils.isEmpty(youtubeKey)) {
                DeeplinkHandler.DeeplinkLauncher.launch(
                        this,
                        DeeplinkModel().apply {
                            // Launches the video utility screen through the deeplink handler,
                            // passing the key with the YouTube HTML content type.
                            screen = "UTIL_VIDEO"
                            paramOne = youtubeKey
                            paramTwo = ResourceContentType.YOUTUBE_HTML.type
                            paramThree = "false"
                        },
                        null
                )
            }
        } else {
            //show message
            if (!TextUtils.isEmpty(model.message)) showSnackbar(model.message) else {
                showSnackbarRes(R.string.inactive_resource_fallback_message)
            }
        }
    }

    private fun selectTabFromIntent() {
        val tabType = intent.getStringExtra("PARAM_TAB_NAME")
        // The match is case-insensitive; a null or other name gives 0. Index 1 is the second page
        // whatever its type.
        val index = when {
            getString(R.string.view_pager_free_resource_videos).equals(tabType, true) -> {
                1
            }
            else -> 0
        }

        if (index > 0) {
            // Selection runs 100 ms later through the tab layout's message queue, and only when a
            // non-first tab is wanted.
            binding.tabLayout.postDelayed({
                binding.tabLayout.getTabAt(index)?.select()
            }, 100)
        }
    }

    private fun hasSelectedTags(): Boolean {
        // False both when tags are null and when none is selected.
        return viewModel.tags?.run {
            any { it.isSelected }
        } ?: false
    }

    private fun onTagsReceived(tags: ArrayList<NameId>) {
        mergeSelectedTags(tags)
        openTagSelector()
    }

    /**
     * Keys the fresh tags by id, so a duplicate id keeps the last one. Ids selected before are
     * re-marked, and ids missing from the new list are dropped. The SparseArray returns ascending
     * id order: for native ids [5, 2] with 5 previously selected, the result is [2, 5] with 5
     * selected.
     */
    private fun mergeSelectedTags(nativeTags: ArrayList<NameId>) {
        val sparseArray = SparseArray<NameId>()
        nativeTags.forEach {
            sparseArray.put(it.id, it)
        }

        viewModel.tags?.asSequence()?.filter { it.isSelected }?.forEach {
            sparseArray.get(it.id, null)?.run { setIsSelected(true) }
        }

        val list = ArrayList<NameId>()
        sparseArray.run {
            for (i in 0 until size())
                list.add(valueAt(i))
        }

        viewModel.tags = list
    }

    private fun openTagSelector() {
        // The request code 1234 must match the check in onActivityResult.
        startActivityForResult(Intent(this@FreeResourcesActivity, SelectMultiItemActivity::class.java).apply {
            putParcelableArrayListExtra("param_selectable_list", viewModel.tags)
            putExtra("PARAM_SHOW_ADD_OPTION", false)
        }, 1234)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
            // The returned list replaces the tags outright, and it becomes null if the result
            // carries no items.
            viewModel.tags = data?.getParcelableArrayListExtra("PARAM_ITEMS")

            setupToolbar()

            //update studyMaterialFragment
            studyMaterialFragment?.run {
                // Only attached fragments are updated. The free-test fragment is not given the
                // selection here.
                if (isAdded) {
                    viewModel.tags?.run(::setSelectedTags)
                    refreshData()
                }
            }

            //update resourcesFragment
            resourcesFragment?.run {
                if (isAdded) {
                    viewModel.tags?.run(::setSelectedTags)
                    refreshData()
                }
            }
        }
    }

    companion object Launcher {
        /**
         * Either argument may be null: a null tab name opens the first page, and a null video id
         * skips the video fetch.
         */
        fun start(context: Context, tabName: String?, videoId: String?) {
            context.startActivity(Intent(context, FreeResourcesActivity::class.java).apply {
                putExtra("PARAM_TAB_NAME", tabName)
                putExtra("PARAM_VIDEO_ID", videoId)
            })
        }
    }
}
