/*
 * Shows one batch to a student as a tabbed ViewPager whose pages are announcement, study material,
 * homework, tests, resources, attendance and live fragments, plus an overview page. Setup runs in
 * steps driven by presenter callbacks: onCreate asks the presenter for the batch,
 * onBatchDetailLoaded stores it and asks for resource status, and onTabsOrderSettingsFetched
 * builds the pager. The pages are built from whatever batch and timings the activity holds when
 * the tab settings arrive. The optional tab extra is applied once the pager exists, either by
 * selecting a page or by handing a video link to the presenter. Results from the announcement
 * preview screen are passed back to the announcement page.
 */
package co.valmera.app.ui.student.batchdetails

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import announcement.AnnouncementHistoryFragment
import attendance.AttendanceFragment
import d9.BaseFragment
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.list.ResourceStatusModel
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.days.Day
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchTimings.BatchTimingActivity
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity
import co.valmera.app.databinding.ActivityBatchDetailsBinding
import jc.ViewUtils
import homework.HomeworkFragment
import javax.inject.Inject
import live.LiveFragment
import overview.BatchOverviewFragment
import adapters.BatchDetailsPagerAdapter
import presenter.BatchDetailsPresenter
import presenter.BatchDetailsView
import resources.ResourcesFragment
import studymaterial.StudyMaterialFragment
import tests.BatchDetailsTestsFragment
import utils.AppConstants
import mj.DeeplinkHandler
import mj.ContentHelper
import mj.CollectionUtils
import jc.htmlDecode
import jc.isHtmlEncoded

/**
 * Besides serving as the presenter's view, the activity is the listener for each page fragment, so
 * pages reach batch data, restricted mode and tab switching through it.
 */
class StudentBatchDetailsActivity : BaseActivity(), BatchDetailsView,
    AttendanceFragment.AttendanceListener, StudyMaterialFragment.StudyMaterialListener,
    BatchOverviewFragment.BatchOverviewListener,
    AnnouncementHistoryFragment.AnnouncementHistoryListener,
    HomeworkFragment.HomeworkListener,
    ResourcesFragment.ResourcesListener,
    BatchDetailsTestsFragment.BatchDetailsTestsListener {

    /**
     * Null until onBatchDetailLoaded runs; every use below guards with ?. or let, so the header
     * and pages tolerate a missing batch.
     */
    private var batch: BatchList? = null
    private var batchCode: String? = null
    /**
     * Raw value of the param_open_tab extra, matched in scheduleTabSelection against fragment
     * names, tab-index strings or uppercased tab titles.
     */
    private var openTab: String? = null
    private var timings: ArrayList<Timing>? = null
    /**
     * Updated on every page change and returned by isHomeworkSelected, so it is true only while a
     * HomeworkFragment page is showing.
     */
    private var isHomeworkPage = false
    /**
     * Set only through setRestrictedMode and read back by isRestrictedMode; nothing in this class
     * acts on it itself.
     */
    private var isRestricted: Boolean = false
    lateinit var binding: ActivityBatchDetailsBinding

    lateinit var pagerAdapter: BatchDetailsPagerAdapter
    private var overviewFragment: BatchOverviewFragment? = null
    private var announcementFragment: AnnouncementHistoryFragment? = null
    private var studyMaterialFragment: StudyMaterialFragment? = null

    @Inject
    lateinit var presenter: BatchDetailsPresenter<BatchDetailsView>

    companion object

    /**
     * Null until onTabsOrderSettingsFetched stores a list with at least one tab; while null,
     * setupViewPager falls back to the fixed tab list.
     */
    private var tabsOrderSettings: BatchTabsOrderSettings? = null

    /**
     * The caller always gets RESULT_OK with an empty intent, whether or not anything changed here.
     */
    fun finishWithResult() {
        val returnIntent = Intent()
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    override fun onBatchUpdated() {
    }

    /**
     * Storing timings here matters because setupViewPager passes them to the overview page; the
     * resource-status request leads to onResourceStatusReceived.
     */
    override fun onBatchDetailLoaded(batchDetail: BatchList) {
        batch = batchDetail
        timings = batchDetail.timings
        batch?.let {
            presenter.loadResourceStatus(it.batchCode)
        }
    }
    /**
     * Returns an empty string, not null, while no batch is loaded.
     */
    override fun getCreatedDate() = batch?.createdDate ?: ""

    override fun isHomeworkSelected(): Boolean = isHomeworkPage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBatchDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A batch code is required: without it the activity never injects the presenter, shows an
        // error toast and finishes.
        if (intent?.getStringExtra("PARAM_BATCH_CODE") != null) {
            batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
            // The tab extra is read before any fetch, so it is already set when setupViewPager
            // runs later.
            if (intent.hasExtra("param_open_tab") && intent.getStringExtra("param_open_tab") != null) {
                openTab = intent.getStringExtra("param_open_tab")
            }
            // Injection must come before the presenter is used below; onDestroy relies on this by
            // checking whether the presenter was ever set.
            injectDependencies()
            batchCode?.let { code ->
                if (presenter.hasCachedBatch()) {
                    if (presenter.isConnected()) {
                        presenter.fetchBatchDetails(code)
                    }
                } else {
                    presenter.fetchBatchDetails(code)
                }
            }
        } else {
            // Reached when PARAM_BATCH_CODE is missing or null.
            showToastRes(R.string.error_in_displaying_batch)
            finish()
        }
    }

    fun injectDependencies() {
        appComponent.inject(this)
        presenter.attachView(this)
    }

    @SuppressLint("RestrictedApi")
    fun initViews() {
        // Called from onTabsOrderSettingsFetched, so loading indicators stay until the tab
        // settings arrive, even if they arrived empty or failed to parse.
        binding.emptyView.visibility = View.INVISIBLE
        binding.progressBar.visibility = View.GONE
        setupToolbar()
        setupViewPager()
        setBatchHeader()
    }

    fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        binding.ivBack.setOnClickListener { onBackPressed() }
    }

    fun setBatchHeader() {
        // The trim removes every leading and trailing character whose code is at or below a space,
        // control characters included.
        binding.tvTitle.text = batch?.name?.trim { it <= ' ' }
        binding.subjectName.text = batch?.subjectName
        binding.courseName.text = batch?.courseName
    }

    /**
     * Every branch pairs titles and fragments by position, so each addTitle must line up with a
     * registerFragment in the same order. Each page first reuses a fragment that findFragment
     * returns for the pager id and title index, if that cast succeeds, and otherwise creates a new
     * one.
     */
    fun setupViewPager() {
        pagerAdapter = BatchDetailsPagerAdapter(supportFragmentManager)
        val tabs = tabsOrderSettings?.data?.tabs

        // True only when the fetched settings hold at least one tab; a null list or zero tabs
        // takes the fixed fallback below.
        if (CollectionUtils.isGreaterThan(tabs?.size, 0)) {
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_overview))
            // The overview page is always first in this branch, whatever the settings contain.
            overviewFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager, binding.viewPager.id,
                pagerAdapter.getTabIndex(getString(R.string.view_pager_batch_details_overview))
            ) as? BatchOverviewFragment ?: BatchOverviewFragment.newInstance(batch, timings)
            pagerAdapter.registerFragment(overviewFragment)

            // Tabs come in the order sorted by onTabsOrderSettingsFetched. A tab is skipped only
            // when isActive converts to 0, so a null isActive still counts as active. A tabId that
            // matches no case adds no page.
            tabs?.forEach { tabModel ->
                if (tabModel.isActive?.toInt() != 0) {
                    when (tabModel.tabId) {
                        AppConstants.TabType.ANNOUNCEMENTS.value -> {
                            // The title comes from the settings label, but the lookup uses the
                            // fixed announcements title; showAnnouncementsTab and
                            // scheduleTabSelection look up pages by those fixed titles too.
                            announcementFragment = BatchDetailsPagerAdapter.findFragment(
                                supportFragmentManager, binding.viewPager.id,
                                pagerAdapter.getTabIndex(getString(R.string.view_pager_batch_details_announcements))
                            ) as? AnnouncementHistoryFragment ?: batch?.let {
                                // With no batch loaded this evaluates to null and a null fragment
                                // is registered; the homework, attendance and live cases behave
                                // the same way.
                                AnnouncementHistoryFragment.newInstance(it.batchCode, it.batchId, it.ownerId, null, null)
                            }
                            pagerAdapter.addTitle(tabModel.label)
                            pagerAdapter.registerFragment(announcementFragment)
                        }
                        AppConstants.TabType.STUDY_MATERIAL.value -> {
                            studyMaterialFragment = BatchDetailsPagerAdapter.findFragment(
                                supportFragmentManager, binding.viewPager.id,
                                pagerAdapter.getTabIndex(getString(R.string.view_pager_batch_details_study_material))
                            ) as? StudyMaterialFragment ?: StudyMaterialFragment.newInstance(batch, null, false, 0)
                            pagerAdapter.addTitle(tabModel.label)
                            pagerAdapter.registerFragment(studyMaterialFragment)
                        }
                        AppConstants.TabType.ASSIGNMENTS.value -> {
                            val homeworkFragment = BatchDetailsPagerAdapter.findFragment(
                                supportFragmentManager, binding.viewPager.id,
                                pagerAdapter.getTabIndex(getString(R.string.view_pager_batch_details_homework))
                            ) as? HomeworkFragment
                                ?: batch?.let { HomeworkFragment.newInstance(it.batchCode, it.name, it.batchId, -1, null) }
                            pagerAdapter.addTitle(tabModel.label)
                            pagerAdapter.registerFragment(homeworkFragment)
                        }
                        AppConstants.TabType.TESTS.value -> {
                            val testsFragment = BatchDetailsPagerAdapter.findFragment(
                                supportFragmentManager, binding.viewPager.id,
                                pagerAdapter.getTabIndex(getString(R.string.view_pager_batch_details_tests))
                            ) as? BatchDetailsTestsFragment
                                ?: BatchDetailsTestsFragment.newInstance(batch, null)
                            pagerAdapter.addTitle(tabModel.label)
                            pagerAdapter.registerFragment(testsFragment)
                        }
                        AppConstants.TabType.VIDEOS.value -> {
                            // The videos tab is added only when the presenter reports resources
                            // enabled; otherwise neither title nor fragment is added, so positions
                            // stay paired.
                            if (presenter.isResourcesEnabled()) {
                                val resourcesFragment = BatchDetailsPagerAdapter.findFragment(
                                    supportFragmentManager, binding.viewPager.id,
                                    pagerAdapter.getTabIndex(getString(R.string.view_pager_batch_details_resources))
                                ) as? ResourcesFragment
                                    ?: ResourcesFragment.newInstance(batch, null, false, 0)
                                pagerAdapter.addTitle(tabModel.label)
                                pagerAdapter.registerFragment(resourcesFragment)
                            }
                        }
                        AppConstants.TabType.ATTENDANCE.value -> {
                            val attendanceFragment = BatchDetailsPagerAdapter.findFragment(
                                supportFragmentManager, binding.viewPager.id,
                                pagerAdapter.getTabIndex(getString(R.string.view_pager_batch_details_attendance))
                            ) as? AttendanceFragment
                                ?: batch?.let { AttendanceFragment.newInstance(it.batchCode, it.batchId, null) }
                                    ?.apply { setListener(this@StudentBatchDetailsActivity) }
                            pagerAdapter.addTitle(tabModel.label)
                            pagerAdapter.registerFragment(attendanceFragment)
                        }
                        AppConstants.TabType.LIVE_VIDEOS.value -> {
                            val liveFragment = BatchDetailsPagerAdapter.findFragment(
                                supportFragmentManager, binding.viewPager.id,
                                pagerAdapter.getTabIndex(getString(R.string.view_pager_batch_details_live))
                            ) as? LiveFragment
                                ?: batch?.let { LiveFragment.newInstance(it.batchId, AppConstants.EntityType.BATCH.value) }
                            pagerAdapter.addTitle(tabModel.label)
                            pagerAdapter.registerFragment(liveFragment)
                        }
                    }
                }
            }
        } else {
            // Default fallback to hardcoded tabs
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_overview))
            // Titles are added first and fragments afterwards in the same order: overview,
            // attendance, homework, announcements, tests, optional resources, study material,
            // live.
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_attendance))
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_homework))
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_announcements))
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_tests))
            if (presenter.isResourcesEnabled()) {
                pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_resources))
            }
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_study_material))
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_live))

            // Without resources there are seven titles and pages; with resources there are eight,
            // and study material moves from index 5 to 6.
            overviewFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager, binding.viewPager.id,
                pagerAdapter.getTabIndex(getString(R.string.view_pager_batch_details_overview))
            ) as? BatchOverviewFragment ?: BatchOverviewFragment.newInstance(batch, timings)
            pagerAdapter.registerFragment(overviewFragment)

            val attendanceFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager, binding.viewPager.id,
                pagerAdapter.getTabIndex(getString(R.string.view_pager_batch_details_attendance))
            ) as? AttendanceFragment
                ?: batch?.let { AttendanceFragment.newInstance(it.batchCode, it.batchId, null) }?.apply { setListener(this@StudentBatchDetailsActivity) }
            pagerAdapter.registerFragment(attendanceFragment)

            pagerAdapter.registerFragment(
                BatchDetailsPagerAdapter.findFragment(
                    supportFragmentManager, binding.viewPager.id,
                    pagerAdapter.getTabIndex(getString(R.string.view_pager_batch_details_homework))
                ) as? HomeworkFragment ?: batch?.let {
                    HomeworkFragment.newInstance(it.batchCode, it.name, it.batchId, -1, null)
                }
            )

            announcementFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager, binding.viewPager.id,
                pagerAdapter.getTabIndex(getString(R.string.view_pager_batch_details_announcements))
            ) as? AnnouncementHistoryFragment ?: batch?.let {
                AnnouncementHistoryFragment.newInstance(it.batchCode, it.batchId, it.ownerId, null, null)
            }
            pagerAdapter.registerFragment(announcementFragment)

            pagerAdapter.registerFragment(
                BatchDetailsPagerAdapter.findFragment(
                    supportFragmentManager, binding.viewPager.id,
                    pagerAdapter.getTabIndex(getString(R.string.view_pager_batch_details_tests))
                ) as? BatchDetailsTestsFragment ?: BatchDetailsTestsFragment.newInstance(batch, null)
            )

            // Gated by the same check as the resources title above, so the count of fragments
            // matches the count of titles.
            if (presenter.isResourcesEnabled()) {
                pagerAdapter.registerFragment(
                    BatchDetailsPagerAdapter.findFragment(
                        supportFragmentManager, binding.viewPager.id,
                        pagerAdapter.getTabIndex(getString(R.string.view_pager_batch_details_resources))
                    ) as? ResourcesFragment ?: ResourcesFragment.newInstance(batch, null, false, 0)
                )
            }

            studyMaterialFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager, binding.viewPager.id,
                pagerAdapter.getTabIndex(getString(R.string.view_pager_batch_details_study_material))
            ) as? StudyMaterialFragment ?: StudyMaterialFragment.newInstance(batch, null, false, 0)
            pagerAdapter.registerFragment(studyMaterialFragment)

            pagerAdapter.registerFragment(
                BatchDetailsPagerAdapter.findFragment(
                    supportFragmentManager, binding.viewPager.id,
                    pagerAdapter.getTabIndex(getString(R.string.view_pager_batch_details_live))
                ) as? LiveFragment
                    ?: batch?.let { LiveFragment.newInstance(it.batchId, AppConstants.EntityType.BATCH.value) }
            )
        }


        binding.viewPager.apply {
            adapter = pagerAdapter
            // Every page stays in memory, so a page that has loaded keeps its data while the user
            // swipes across tabs.
            offscreenPageLimit = pagerAdapter.count
        }

        binding.tabLayout.setupWithViewPager(binding.viewPager)

        // Pages load lazily: a fragment fetches its data the first time its page is selected,
        // unless it reports it already has data.
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // The cast assumes every registered page extends BaseFragment; a null or other
                // page would fail here.
                val fragment = pagerAdapter.getItem(position) as BaseFragment
                if (!fragment.isDataLoaded()) fragment.loadData()
                isHomeworkPage = fragment is HomeworkFragment
            }
        })

        // A VIDEOS target from a parent user is ignored: no tab is selected and no video link is
        // handled.
        openTab?.let { target ->
            if (!(target.equals("VIDEOS", ignoreCase = true) && presenter.getUserSession().userType == AppConstants.UserType2.PARENT.value)) {
                // Called before the video check, so a VIDEOS target still tries to select a page
                // before the link is handled.
                scheduleTabSelection()

                if (target.equals("VIDEOS", ignoreCase = true)) {
                    intent.getStringExtra("PARAM_THREE")?.let { raw ->
                        val paramThree = if (raw.isHtmlEncoded()) raw.htmlDecode() else raw
                        // Both the link and the batch code must be non-empty; otherwise the
                        // invalid-link snackbar shows. A missing PARAM_THREE shows nothing.
                        if (!paramThree.isNullOrEmpty() && !batchCode.isNullOrEmpty()) {
                            batchCode?.let {
                                presenter.handleVideoLink(paramThree, it)
                            }
                            // Leaves setupViewPager, so the snackbar below is not shown after a
                            // link is handed off.
                            return
                        }
                        showSnackbarRes(R.string.invalid_link_message)
                    }
                }
            }
        }
    }

    /**
     * Does nothing before setupViewPager has created the adapter.
     */
    fun scheduleTabSelection() {
        if (::pagerAdapter.isInitialized) {
            // Selected after layout so the pager already holds its pages
            binding.viewPager.post {
                // Run via post so the selection waits until the pager has finished its current
                // layout pass.
                when (openTab) {
                    // Overview and attendance match on names their fragments provide, while the
                    // next four match fixed class-name strings.
                    BatchOverviewFragment.BatchOverviewFragmentCompanion.getTabName() -> binding.viewPager.currentItem = pagerAdapter.getTabIndex(
                        getString(R.string.view_pager_batch_details_overview)
                    )
                    AttendanceFragment.AttendanceFragmentCompanion.TAB_NAME -> binding.viewPager.currentItem = pagerAdapter.getTabIndex(
                        getString(R.string.view_pager_batch_details_attendance)
                    )
                    "AnnouncementHistoryFragment" -> binding.viewPager.currentItem = pagerAdapter.getTabIndex(
                        getString(R.string.view_pager_batch_details_announcements)
                    )
                    "BatchDetailsTestsFragment" -> binding.viewPager.currentItem = pagerAdapter.getTabIndex(
                        getString(R.string.view_pager_batch_details_tests)
                    )
                    "ResourcesFragment" -> binding.viewPager.currentItem = pagerAdapter.getTabIndex(
                        getString(R.string.view_pager_batch_details_resources)
                    )
                    "HomeworkFragment" -> binding.viewPager.currentItem = pagerAdapter.getTabIndex(
                        getString(R.string.view_pager_batch_details_homework)
                    )
                    // Study material and live match when openTab is the tab's index as text. For
                    // example, in the fallback list with resources enabled, openTab "6" selects
                    // study material and "7" selects live.
                    pagerAdapter.getTabIndex(getString(R.string.view_pager_batch_details_study_material)).toString() -> binding.viewPager.currentItem = pagerAdapter.getTabIndex(
                        getString(R.string.view_pager_batch_details_study_material)
                    )
                    pagerAdapter.getTabIndex(getString(R.string.view_pager_batch_details_live)).toString() -> binding.viewPager.currentItem = pagerAdapter.getTabIndex(
                        getString(R.string.view_pager_batch_details_live)
                    )
                    else -> {
                        // Any other value is uppercased and looked up as a tab title, so
                        // "attendance" matches a title "ATTENDANCE". The index is used only if
                        // ViewUtils accepts it and it is below the page count; otherwise the
                        // current page stays.
                        val index = pagerAdapter.getTabIndex(openTab?.uppercase())
                        if (!ViewUtils.isInvalidIndex(index) && index < pagerAdapter.count) {
                            binding.viewPager.currentItem = index
                        }
                    }
                }
            }
        }
    }


    /**
     * Back always finishes with RESULT_OK through finishWithResult.
     */
    override fun onBackPressed() {
        finishWithResult()
    }

    override fun onDestroy() {
        // When onCreate finished early for a missing batch code, the presenter was never injected,
        // so accessing it would throw.
        if (::presenter.isInitialized) {
            presenter.detachView()
        }
        super.onDestroy()
    }

    override fun onTimingsLoaded(timings: ArrayList<Day>, isEditMode: Boolean) {
    }

    /**
     * Used by the sort in onTabsOrderSettingsFetched. Orders 3 and 1 give 2, so order 1 goes
     * first. A null order throws at !!, and that exception is caught there.
     */
    private fun compareTabsByOrder(
        tab1: BatchTabsOrderSettings.BatchTabsBaseModel.BatchTabsModel,
        tab2: BatchTabsOrderSettings.BatchTabsBaseModel.BatchTabsModel
    ): Int {
        return tab1.order!! - tab2.order!!
    }

    /**
     * Batch extras are added only when a batch is loaded; the student flag is always set.
     */
    override fun openBatchTimings() {
        val intent = Intent(this, BatchTimingActivity::class.java).apply {
            batch?.let {
                putExtra("PARAM_BATCH_CODE", it.batchCode)
                putExtra("PARAM_COURSE_ID", it.courseId)
                putExtra("PARAM_BATCH_ID", it.batchId)
            }
            putExtra("PARAM_IS_STUDENT", true)
        }
        // onActivityResult does not handle request code 9433, so the timings screen's result has
        // no effect here.
        startActivityForResult(intent, 9433)
    }

    override fun setRestrictedMode(isRestricted: Boolean) {
        this.isRestricted = isRestricted
    }

    override fun isRestrictedMode(): Boolean {
        return isRestricted

    }

    override fun onDataEmpty() {
    }

    override fun onNoInternet() {
    }

    override fun setProgressVisible(visible: Boolean) {
    }
    override fun setRefreshing(isRefreshing: Boolean) {
    }
    override fun canShowContent(): Boolean = true
    override fun onTabChanged(position: Int, isCurrentTabEmpty: Boolean) { }

    override fun setEmptyState(isEmpty: Boolean) {
    }

    override fun onTimingsEmpty() {
    }

    /**
     * Does nothing when no announcements page was built, for example when settings omit that tab
     * or no batch was loaded.
     */
    override fun showAnnouncementsTab() {
        if (announcementFragment != null) {
            binding.viewPager.currentItem = pagerAdapter.getTabIndex(
                getString(R.string.view_pager_batch_details_announcements)
            )
        }
    }

    /**
     * Request code 765 links this launch to the delete and refresh handling in onActivityResult.
     */
    override fun openAnnouncementPreview(item: NoticeHistoryItem?) {
        val intent = Intent(this, AnnouncementPreviewActivity::class.java).apply {
            putExtra("param_notice_item", item)
            batch?.let { batchDetail ->
                putExtra("PARAM_BATCH_CODE", batchDetail.batchCode)
                putExtra("PARAM_BATCH_ID", batchDetail.batchId)
            }
        }
        startActivityForResult(
            intent,
            765)
    }

    /**
     * Loads the overview only if it has no data yet; a page already loaded is not reloaded.
     */
    override fun refreshOverviewFragment() {
        overviewFragment?.let {
            if (!it.isDataLoaded()) it.loadData()
        }
    }

    /**
     * Follows from the loadResourceStatus request in onBatchDetailLoaded.
     */
    override fun onResourceStatusReceived(resourceStatus: ResourceStatusModel) {
        // If videos are available and the YouTube key is valid, the video screen opens via a
        // UTIL_VIDEO deeplink. If the key is not valid, nothing happens.
        if(ViewUtils.isVideoAvailable(resourceStatus.resourceStatusData?.videoStatus))
        {
            if (ViewUtils.isValid(resourceStatus.youtubeKey)) {
                val deeplinkModel = DeeplinkModel().apply {
                    this.screen = "UTIL_VIDEO"
                    this.paramOne = resourceStatus.youtubeKey
                    this.paramTwo = ContentHelper.ResourceContentType.YOUTUBE_HTML.type
                    this.paramThree = "false"
                }
                DeeplinkHandler.DeeplinkLauncher.launch(
                    this,
                    deeplinkModel,
                    null
                )

            }
        } else {
            // If videos are not available, the server message shows, or a local fallback string
            // when it is null.
            val message = resourceStatus.message ?: getString(R.string.inactive_resource_fallback_message)
            showSnackbar(message)
        }
    }
    override fun onTabsOrderSettingsFetched(tabsOrderSettings: BatchTabsOrderSettings) {
        try{
            // Settings are kept only when they hold at least one tab; otherwise the field stays as
            // it was.
            if (tabsOrderSettings.data.tabs.size > 0) {
                // Stored before sorting, so if the sort throws, the unsorted list is still used by
                // setupViewPager.
                this.tabsOrderSettings = tabsOrderSettings

                // Sorts the list in place by compareTabsByOrder, which sets the order of the pages
                // after the overview.
                tabsOrderSettings.data?.tabs?.let { tabs ->
                    tabs.sortWith { tab1, tab2 ->
                        compareTabsByOrder(tab1, tab2)
                    }
                }
            }
        }catch (e:Exception){
            // Failures while reading or sorting the settings are only printed; the views are still
            // built below.
            e.printStackTrace()
        }
        // Runs on every callback, so each fetch rebuilds the pager and adapter from scratch.
        initViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 765 comes from openAnnouncementPreview. The preview returns 767 after deleting a notice
        // and 768 to ask for a refresh; any other result is ignored.
        if (requestCode == 765) {
            when (resultCode) {
                767 -> {
                    val noticeId = data?.getParcelableExtra<NoticeHistoryItem>("param_notice_item")
                    // The returned notice is read but not used; the announcement page handles the
                    // deletion without it.
                    announcementFragment?.onNoticeDeleted()
                }

                768 -> {
                    val noticeId = data?.getParcelableExtra<NoticeHistoryItem>("param_notice_item")
                    // Reloads the announcement list; a no-op when that page does not exist.
                    announcementFragment?.refreshAnnouncements()
                }
            }
        }
    }

    override fun onEmptyState() {
    }


}
