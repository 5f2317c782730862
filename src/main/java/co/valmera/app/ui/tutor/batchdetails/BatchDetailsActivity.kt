/*
 * Shows one batch's details as a tabbed ViewPager and routes the tab fragments' callbacks and the
 * results of the screens they open. onCreate reads the batch code and id from the intent,
 * registers two local broadcast receivers and asks BatchDetailsViewModel to fetch the batch.
 * LiveData observers take over from there: a batch result goes to setBatchDetails, and a
 * tabs-order result goes to applyTabsOrder, which calls initViews to build the pager. The batch,
 * its co-owner settings and the fragment references are shared state. Listener callbacks, the
 * floating button and onActivityResult all read or update these fields, so most of them stay null
 * until the pager has been built.
 */
package co.valmera.app.ui.tutor.batchdetails

import ab.LiveFragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import bf.BatchDetailsViewModel
import cf.AnnouncementsFragment
import cg.BatchDetailsTestsFragment
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchCoownerSettingsModel
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings.BatchTabsBaseModel.BatchTabsModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.days.Day
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.tutor.batchTimings.BatchTimingActivity
import co.valmera.app.ui.tutor.batchTimings.batchTimingsWithCalender.BatchTimingsWithCalender
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity
import co.valmera.app.ui.tutor.batchdetails.settings.BatchSettingsActivity
import co.valmera.app.ui.tutor.batchdetails.students.BatchStudentsFragment
import co.valmera.app.ui.tutor.batchdetails.students.RequestedStudentsActivity
import co.valmera.app.ui.tutor.batchdetails.students.StudentsListFragment
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.AddStudentsActivity
import co.valmera.app.ui.tutor.createbatch.CreateBatchActivity
import co.valmera.app.ui.tutor.createbatch.batchupdate.UpdateBatchActivity
import d9.BaseFragment
import d9.ResourceStatus
import ff.AttendanceFragment
import gf.HomeworkFragment
import h9.AppSharingListener
import premium.PremiumDialog
import i9.AppSharingDialog
import io.reactivex.disposables.Disposable
import jc.htmlDecode
import jc.isHtmlEncoded
import jc.isNotNullOrEmpty
import jc.isTrue
import jc.toVisibility
import adapters.BatchDetailsPagerAdapter
import co.valmera.app.databinding.ActivityBatchDetailsBinding
import utils.AppConstants.EntityType
import utils.AppConstants.FlagValue
import utils.AppConstants.StudentStatus
import utils.AppConstants.TabType
import mj.ContentHelper.ResourceContentType
import mj.DeeplinkHandler
import mj.ErrorLogger
import permissions.PermissionRequest2
import of.BatchOverviewFragment
import pf.ResourcesFragment
import rj.StudentsAddedEvent
import rj.StudentsRefreshEvent
import sa.StudyMaterialFragment
import java.util.ArrayList

class BatchDetailsActivity : BaseActivity(),
    BatchOverviewFragment.BatchOverviewListener,
    StudentsListFragment.BatchStudentsListener, AnnouncementsFragment.ConfirmationDialogListener,
    BatchDetailsTestsFragment.BatchDetailsTestsListener, ResourcesFragment.ResourcesListener,
    StudyMaterialFragment.StudyMaterialListener, AttendanceFragment.AttendanceListener,
    HomeworkFragment.HomeworkListener, LiveFragment.LiveVideosListener, View.OnClickListener, AppSharingListener {

    /**
     * Set in the pager's onPageSelected to whether the selected page is a HomeworkFragment.
     * Fragments read it through isHomeworkTabSelected.
     */
    private var homeworkTabSelected = false
    override fun isHomeworkTabSelected(): Boolean {
        return homeworkTabSelected
    }

    /**
     * Reuses the HomeworkFragment that the FragmentManager already holds for this tab's pager
     * slot, such as one restored after recreation, or creates a new one. Then it registers the
     * fragment with the adapter. The tab must already be added, because the position comes from
     * the tab label. In the default order the homework tab is fourth, so the lookup uses position
     * 3. No new fragment is created when the batch has no owner id or batch id.
     */
    private fun initHomeworkFragment() {
        val pageAdapter = pagerAdapter ?: return
        val position = pageAdapter.getTabPosition(getString(R.string.view_pager_batch_details_homework))
        homeworkFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, position) as? HomeworkFragment
            ?: batch?.ownerId?.let { ownerId ->
                batch?.batchId?.let { batchId ->
                    HomeworkFragment.newInstance(batch?.batchCode, batch?.name, batchId, ownerId, coownerSettings)
                }
            }

        pageAdapter.registerFragment(homeworkFragment)
    }

    /**
     * Follows the same reuse-or-create pattern as the other init methods. A new fragment gets the
     * student-management permission as it stands at creation time. Later co-owner changes are not
     * pushed to this fragment by notifyFragmentsCoownerChanged.
     */
    private fun initLiveFragment() {
        val pageAdapter = pagerAdapter ?: return
        val position = pageAdapter.getTabPosition(getString(R.string.view_pager_batch_details_live))
        liveFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, position) as LiveFragment?
            ?: batch?.batchId?.let { batchId ->
                LiveFragment.newInstance(batchId, EntityType.BATCH.value, batch?.name, hasStudentManagementPermission(), batch?.currentStudentsCount)
            }

        pageAdapter.registerFragment(liveFragment)
    }

    /**
     * Stores the list even when loading failed. The overview only receives the view model's
     * converted days when loading succeeded and the list is non-null.
     */
    override fun onDaysLoaded(days: ArrayList<Day>?, success: Boolean) {
        this.days = days
        if (success && days != null) {
            overviewFragment?.setDays(viewModel.getDays(days))
        }
    }

    /**
     * The overview is created even when batch or coownerSettings is still null; both are passed
     * through as they are.
     */
    private fun initOverviewFragment() {
        val pageAdapter = pagerAdapter ?: return
        val position = pageAdapter.getTabPosition(getString(R.string.view_pager_batch_details_overview))
        overviewFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, position) as? BatchOverviewFragment
            ?: BatchOverviewFragment.newInstance(batch, coownerSettings)

        pageAdapter.registerFragment(overviewFragment)
    }

    private fun initResourcesFragment() {
        val pageAdapter = pagerAdapter ?: return
        val position = pageAdapter.getTabPosition(getString(R.string.view_pager_batch_details_resources))
        resourcesFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, position) as? ResourcesFragment
            ?: ResourcesFragment.newInstance(batch, coownerSettings, false, 0)

        pageAdapter.registerFragment(resourcesFragment)
    }

    private fun initTestsFragment() {
        val pageAdapter = pagerAdapter ?: return
        val position = pageAdapter.getTabPosition(getString(R.string.view_pager_batch_details_tests))
        testsFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, position) as? BatchDetailsTestsFragment
            ?: BatchDetailsTestsFragment.newInstance(batch, coownerSettings)

        pageAdapter.registerFragment(testsFragment)
    }

    private fun initAnnouncementsFragment() {
        val pageAdapter = pagerAdapter ?: return
        val position = pageAdapter.getTabPosition(getString(R.string.view_pager_batch_details_announcements))
        announcementsFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, position) as? AnnouncementsFragment
            ?: batch?.ownerId?.let { ownerId ->
                AnnouncementsFragment.newInstance(batch?.batchCode, batch?.batchId, ownerId, coownerSettings, batch?.name)
            }

        pageAdapter.registerFragment(announcementsFragment)
    }

    /**
     * Looks the tab up by the string-resource label, which matches how setupViewPager adds the
     * attendance tab in the default order. No new fragment is created while coownerSettings is
     * null.
     */
    private fun initAttendanceFragment() {
        val pageAdapter = pagerAdapter ?: return
        val position = pageAdapter.getTabPosition(getString(R.string.view_pager_batch_details_attendance))
        attendanceFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, position) as? AttendanceFragment
            ?: coownerSettings?.let { AttendanceFragment.newInstance(it) }

        pageAdapter.registerFragment(attendanceFragment)
    }

    /**
     * Attendance variant used in the server-ordered branch. The tab was added there under
     * tabModel.label, so the position lookup uses that same label rather than the resource string.
     */
    private fun initAttendanceTab(tabModel: BatchTabsModel) {
        val pageAdapter = pagerAdapter ?: return
        val position = pageAdapter.getTabPosition(tabModel.label)
        attendanceFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, position) as? AttendanceFragment
            ?: coownerSettings?.let { AttendanceFragment.newInstance(it) }

        pageAdapter.registerFragment(attendanceFragment)
    }

    /**
     * A new students fragment needs both a batch id and an owner id; otherwise studentsFragment
     * stays null. The user type comes from the view model's data manager.
     */
    private fun initStudentsFragment() {
        val pageAdapter = pagerAdapter ?: return
        val position = pageAdapter.getTabPosition(getString(R.string.view_pager_batch_details_students))
        studentsFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, position) as? BatchStudentsFragment
            ?: batch?.batchId?.let { batchId ->
                batch?.ownerId?.let { ownerId ->
                    val shareMessage = batch?.shareMessage
                    val batchCode = batch?.batchCode
                    val batchName = batch?.name
                    BatchStudentsFragment.newBatchInstance(shareMessage, batchCode, batchName, batchId, viewModel.getDataManager().getUserType(), ownerId, false, coownerSettings)
                }
            }

        pageAdapter.registerFragment(studentsFragment)
    }

    private fun initStudyMaterialFragment() {
        val pageAdapter = pagerAdapter ?: return
        val position = pageAdapter.getTabPosition(getString(R.string.view_pager_batch_details_study_material))
        studyMaterialFragment = BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPager.id, position) as? StudyMaterialFragment
            ?: StudyMaterialFragment.newInstance(batch, coownerSettings, false, 0)

        pageAdapter.registerFragment(studyMaterialFragment)
    }

    /**
     * Returns null until the first successful batch fetch has passed through setBatchDetails.
     */
    override fun getBatch(): BatchList? {
        return batch
    }

    /**
     * Set by fragments through setArchived. While it is true, checkBatchPremium refuses every
     * premium-gated action and shows the archive snackbar.
     */
    private var archived = false
    /**
     * Returns result code 12322 with an empty Intent to the caller. The same path runs when the
     * settings screen itself returns 12322, so that result is passed on upward.
     */
    private fun finishWithResult() {
        setResult(12322, Intent())
        finish()
    }

    fun getArchived(): Boolean {
        return archived
    }

    override fun setArchived(archived: Boolean) {
        this.archived = archived
    }

    /**
     * True for the owner, as judged by the view model, or for a co-owner whose student-management
     * flag is set. With a null batch the owner check is `null == true`, which is false, so only
     * the co-owner flag decides.
     */
    private fun hasStudentManagementPermission(): Boolean {
        val isOwner = batch?.let { viewModel.isOwner(it.ownerId) } == true
        return isOwner || coownerSettings?.studentManagementPermission.isTrue()
    }

    /**
     * The settings list returned by BatchSettingsActivity. It is re-applied onto coownerSettings
     * every time notifyFragmentsCoownerChanged runs.
     */
    var coownerSettingsModels: ArrayList<BatchCoownerSettingsModel>? = null
    /**
     * A null batch still overwrites the field, but the rest is skipped. For a real batch, the
     * premium check runs first and may show a dialog. The analytics parameters are then filled,
     * co-owner settings are taken from the batch, and the view model receives the intent's batch
     * code.
     */
    private fun setBatchDetails(batch: BatchList?) {
        this.batch = batch
        if (batch != null) {
            checkBatchPremium()
            eventParams["batchId"] = batch.batchId
            eventParams["batchName"] = batch.name
            eventParams["batchCode"] = batch.batchCode
            coownerSettings = this.batch?.batchCoownerSettings
            viewModel.updateBatchCode(endDate)
        }
    }

    /**
     * Maps each setting's type string onto one permission field of coownerSettings. Unknown types
     * are ignored, and a later entry with the same type overwrites an earlier one. For example,
     * [{STUDENT, 1}, {STUDENT, 0}] leaves studentManagementPermission at 0. Nothing changes while
     * coownerSettings is null.
     */
    private fun applyCoownerSettings(coownerSettingsList: ArrayList<BatchCoownerSettingsModel>) {
        for (setting in coownerSettingsList) {
            when (setting.type) {
                "ATTENDANCE" -> coownerSettings?.attendancePermission = (setting.value)
                "ANNOUNCEMENT" -> coownerSettings?.announcementPermission = (setting.value)
                "STUDENT" -> coownerSettings?.studentManagementPermission = (setting.value)
                "TEST" -> coownerSettings?.testPermission = (setting.value)
                "BATCH" -> coownerSettings?.batchEditPermission = (setting.value)
                "VIDEO" -> coownerSettings?.resourceManagementPermission = (setting.value)
                "ASSIGNMENT" -> coownerSettings?.homeworkManagementPermission = (setting.value)
            }
        }
    }

    /**
     * Applies the returned settings first and then hands the same settings object to every tab
     * fragment that exists. Fragments that were never created are skipped. The attendance fragment
     * is only updated when the settings are non-null.
     */
    private fun notifyFragmentsCoownerChanged() {
        coownerSettingsModels?.let { applyCoownerSettings(it) }
        overviewFragment?.onCoownerSettingsChanged(this.coownerSettings)
        studentsFragment?.coownerSettings = this.coownerSettings
        announcementsFragment?.setCoownerSettings(this.coownerSettings)
        if (attendanceFragment != null) {
            this.coownerSettings?.let { attendanceFragment?.coownerSettings = it }
        }
        testsFragment?.setCoownerSettings(this.coownerSettings)
        resourcesFragment?.setCoownerSettings(this.coownerSettings)
        studyMaterialFragment?.setCoownerSettings(this.coownerSettings)
        homeworkFragment?.setCoownerSettings(this.coownerSettings)
    }

    /**
     * Registered in onCreate for the "announcement_broadcast_event" action and unregistered in
     * onDestroy. Each broadcast asks an existing announcements fragment to refresh.
     */
    private val announcementReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            announcementsFragment?.onAnnouncementUpdated()
        }
    }
    /**
     * Listens for the "API_CREATE_TUTOR_HW" local broadcast and tells an existing homework
     * fragment that homework was created.
     */
    private val homeworkReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            homeworkFragment?.onHomeworkCreated()
        }
    }

    private lateinit var binding: ActivityBatchDetailsBinding
    /**
     * Requested initial tab from the intent: a fragment tag, a position as text, or a tab label.
     * selectOpenTab reads it.
     */
    var openTab: String? = null
    /**
     * Holds 0 when the intent has no PARAM_BATCH_ID, because that is the getIntExtra default.
     * fetchBatch then receives the text "0".
     */
    private var batchIdExtra: Int? = null
    /**
     * Subscription to the application event bus. It is disposed in onDestroy.
     */
    private var disposable: Disposable? = null
    lateinit var viewModel: BatchDetailsViewModel
    var overviewFragment: BatchOverviewFragment? = null
    var studentsFragment: BatchStudentsFragment? = null
    var liveFragment: LiveFragment? = null
    var announcementsFragment: AnnouncementsFragment? = null
    var attendanceFragment: AttendanceFragment? = null
    var testsFragment: BatchDetailsTestsFragment? = null
    var resourcesFragment: ResourcesFragment? = null
    var studyMaterialFragment: StudyMaterialFragment? = null
    var homeworkFragment: HomeworkFragment? = null
    /**
     * Set from PARAM_OPEN_TAB_JOIN and cleared the first time setupViewPager acts on it, so
     * rebuilding the pager does not reopen the requests screen.
     */
    private var openJoinTab = false

    /**
     * Null until setupViewPager runs. Every tab lookup returns early or does nothing before then.
     */
    private var pagerAdapter: BatchDetailsPagerAdapter? = null
    private var batch: BatchList? = null
    var coownerSettings: BatchCoownerSettings? = null
    var days: ArrayList<Day>? = null
    var eventParams: HashMap<String, Any> = HashMap()

    /**
     * Server tab order, kept only when it has at least one tab. Null selects the built-in default
     * tab set.
     */
    private var tabsOrderSettings: BatchTabsOrderSettings? = null

    /**
     * The binding is inflated and the view model obtained before the intent is checked, so both
     * exist even on the early-finish path. A missing PARAM_BATCH_CODE shows a toast and finishes
     * before any receiver, fetch or observer is set up.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBatchDetailsBinding.inflate(layoutInflater)
        viewModel = ViewModelProvider(this, vmFactory)[BatchDetailsViewModel::class.java]
        setContentView(binding.root)

        if (intent == null || intent.getStringExtra("PARAM_BATCH_CODE") == null) {
            showToast(getString(R.string.error_in_displaying_batch))
            finish()
            return
        }
        endDate = intent.getStringExtra("PARAM_BATCH_CODE")
        batchIdExtra = intent.getIntExtra("PARAM_BATCH_ID", 0)
        // openTab is only replaced when the extra holds a non-null string, so a value already in
        // the field survives otherwise.
        if (intent.hasExtra("param_open_tab") && intent.getStringExtra("param_open_tab") != null) {
            openTab = intent.getStringExtra("param_open_tab")
        }
        openJoinTab = intent.getBooleanExtra("PARAM_OPEN_TAB_JOIN", false)

        injectDependencies()

        LocalBroadcastManager.getInstance(this).registerReceiver(
            announcementReceiver, IntentFilter("announcement_broadcast_event")
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(
            homeworkReceiver, IntentFilter("API_CREATE_TUTOR_HW")
        )
        // The batch code and id passed here come from the intent. Results arrive through the
        // LiveData observers registered next, not as a return value.
        viewModel.fetchBatch(endDate, batchIdExtra.toString())
        observeViewModel()
        subscribeToEvents()

        binding.overlay.setOnClickListener(this)
        binding.ivBack.setOnClickListener(this)
        binding.ivToolbarSettings.setOnClickListener(this)
        binding.fabBatchDetails.setOnClickListener(this)
    }

    /**
     * Receivers are unregistered and the bus subscription is disposed, if still active, before the
     * base class tears down.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(homeworkReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(announcementReceiver)
        disposable?.also { if (!it.isDisposed) it.dispose() }
        super.onDestroy()
    }

    /**
     * The premium and archive check runs every time the screen returns to the foreground. It can
     * show a dialog or a message each time, and its result is not used here.
     */
    override fun onResume() {
        super.onResume()
        checkBatchPremium()
    }

    override fun requestPermissions(vararg permissions: String): Array<PermissionRequest2> {
        return viewModel.requestPermissions(*permissions)
    }

    override fun openVideo(key: String, batchCode: String?) = viewModel.openVideo(key, batchCode)

    /**
     * Holds the PARAM_BATCH_CODE value from the intent. It is passed as the batch code to
     * fetchBatch, updateBatchCode, openVideo and the join-requests intent.
     */
    private var endDate: String? = null

    override fun isBatchArchived(): Boolean {
        return getArchived()
    }

    private fun injectDependencies() {
        appComponent.inject(this)
    }

    /**
     * Three streams share the progress dialog. A failed batch fetch only dismisses the dialog and
     * shows no message. The tabs-order stream is what builds the screen: initViews runs only on a
     * success that carries data.
     */
    private fun observeViewModel() {
        viewModel.getBatchLiveData().observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showProgressDialog()
                ResourceStatus.ERROR -> dismissProgressDialog()
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    setBatchDetails(resource.data)
                }
                else -> {}
            }
        }
        viewModel.getResourceStatusLiveData().observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showProgressDialog()
                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                    onError(resource.error?.localizedMessage)
                }

                // A video opens as a UTIL_VIDEO deeplink only when the status reports an active
                // video and a key is present. An active status with an empty key does nothing. An
                // inactive status shows the server message, or the fallback string when the
                // message is null.
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    if (resource.data?.resourceStatusData?.videoStatus.isTrue()) {
                        if (resource.data?.youtubeKey.isNotNullOrEmpty()) {
                            val deeplinkModel = DeeplinkModel()
                            deeplinkModel.screen = "UTIL_VIDEO"
                            deeplinkModel.paramOne = resource.data?.youtubeKey
                            deeplinkModel.paramTwo = ResourceContentType.YOUTUBE_HTML.type
                            deeplinkModel.paramThree = "false"
                            DeeplinkHandler.launchDeeplink(this@BatchDetailsActivity, deeplinkModel, null)
                        }
                    } else {
                        showSnackbar(resource.data?.message ?: getString(R.string.inactive_resource_fallback_message))
                    }
                }
                else -> {}
            }
        }

        viewModel.getTabsOrderLiveData().observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showProgressDialog()
                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                    onError(resource.error?.localizedMessage)
                }

                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    resource.data?.let {
                        applyTabsOrder(it)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Listens to the application-wide event bus and acts only on AppSharingData, which opens the
     * sharing dialog with this activity as listener. Errors are logged rather than rethrown.
     */
    private fun subscribeToEvents() {
        disposable = (applicationContext as ValmeraApplication).appEventBus.asFlowable()
            .subscribe({ o: Any? ->
                if (o is AppSharingData) AppSharingDialog.newInstance(this, o, this).show()
            }) { throwable: Throwable ->
                ErrorLogger.w(Exception(throwable.message))
            }
    }

    /**
     * Builds a new adapter on each call and fills tabs either from the built-in default set or
     * from the sorted server list. Each tab's fragment is registered right after its tab is added,
     * because the init methods find positions by tab label. The resources access check appears
     * twice in the default branch and both answers must agree, or the tabs and registered
     * fragments fall out of step.
     */
    private fun setupViewPager() {
        pagerAdapter = BatchDetailsPagerAdapter(supportFragmentManager)

        val tabOrder = tabsOrderSettings
        // Default set: each tab added here has its fragment registered below in the same order.
        if (tabOrder == null || tabOrder.data.tabs.size <= 0) {
            pagerAdapter?.addTab(getString(R.string.view_pager_batch_details_overview))
            pagerAdapter?.addTab(getString(R.string.view_pager_batch_details_students))
            pagerAdapter?.addTab(getString(R.string.view_pager_batch_details_attendance))
            pagerAdapter?.addTab(getString(R.string.view_pager_batch_details_homework))
            pagerAdapter?.addTab(getString(R.string.view_pager_batch_details_announcements))
            pagerAdapter?.addTab(getString(R.string.view_pager_batch_details_tests))
            if (viewModel.getHasResourcesAccess()) {
                pagerAdapter?.addTab(getString(R.string.view_pager_batch_details_resources))
            }
            pagerAdapter?.addTab(getString(R.string.view_pager_batch_details_study_material))
            pagerAdapter?.addTab(getString(R.string.view_pager_batch_details_live))

            initOverviewFragment()
            initStudentsFragment()
            initAttendanceFragment()
            initHomeworkFragment()
            initAnnouncementsFragment()
            initTestsFragment()
            if (viewModel.getHasResourcesAccess()) {
                initResourcesFragment()
            }
            initStudyMaterialFragment()
            initLiveFragment()
        } else {

            // The overview tab always comes first in the server-ordered branch, whatever the
            // server list contains.
            pagerAdapter?.addTab(getString(R.string.view_pager_batch_details_overview))
            initOverviewFragment()
            // tabOrder was checked non-null above, and this reads the same field. Tabs follow the
            // ascending order applied in applyTabsOrder.
            for (tabModel in tabsOrderSettings!!.data.tabs) {
                val active = tabModel.isActive
                // A null isActive counts as active; only an explicit 0 hides the tab. Tab ids
                // matching none of the cases below add no tab. The VIDEOS case is not gated by the
                // resources access check used in the default branch.
                if (active == null || active != 0) {
                    when (tabModel.tabId) {
                        TabType.ATTENDANCE.value -> {
                            pagerAdapter?.addTab(tabModel.label)
                            initAttendanceTab(tabModel)
                        }
                        TabType.ANNOUNCEMENTS.value -> {
                            pagerAdapter?.addTab(tabModel.label)
                            initAnnouncementsFragment()
                        }
                        TabType.STUDENTS.value -> {
                            pagerAdapter?.addTab(tabModel.label)
                            initStudentsFragment()
                        }
                        TabType.ASSIGNMENTS.value -> {
                            pagerAdapter?.addTab(tabModel.label)
                            initHomeworkFragment()
                        }
                        TabType.TESTS.value -> {
                            pagerAdapter?.addTab(tabModel.label)
                            initTestsFragment()
                        }
                        TabType.VIDEOS.value -> {
                            pagerAdapter?.addTab(tabModel.label)
                            initResourcesFragment()
                        }
                        TabType.STUDY_MATERIAL.value -> {
                            pagerAdapter?.addTab(tabModel.label)
                            initStudyMaterialFragment()
                        }
                        TabType.LIVE_VIDEOS.value -> {
                            pagerAdapter?.addTab(tabModel.label)
                            initLiveFragment()
                        }
                    }
                }
            }
        }
        // offscreenPageLimit equals the tab count, so every page is kept alive. The fragment
        // fields then stay usable for callbacks from other tabs and from onActivityResult.
        if (::binding.isInitialized) {
            val adapter = pagerAdapter
            if (adapter != null) {
                binding.viewPager.adapter = pagerAdapter
                binding.viewPager.offscreenPageLimit = adapter.count
                binding.tabLayout.setupWithViewPager(binding.viewPager)
            }

            binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                // Takes the page's fragment from the adapter and only calls onBecomeVisible when
                // it is attached and not loading. The same selection updates the homework flag,
                // hides the overlay, and turns attendance live mode on only when the attendance
                // page is shown. Failures in that last call are logged.
                override fun onPageSelected(position: Int) {
                    val fragment = pagerAdapter?.getItem(position) as BaseFragment
                    if (fragment.isAdded && !fragment.isLoading) {
                        fragment.onBecomeVisible()
                    }
                    homeworkTabSelected = fragment is HomeworkFragment
                    binding.overlay.visibility = View.GONE
                    try {
                        attendanceFragment?.setLiveMode(fragment is AttendanceFragment)
                    } catch (e: Exception) {
                        ErrorLogger.w(e)
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })
        }

        // Selection is posted, so it runs after the pager has laid out with its new adapter. For
        // "videos", the key in PARAM_THREE is HTML-decoded when encoded and opened right away with
        // the intent's batch code.
        if (openTab != null) {
            scheduleInitialTabSelect()
            if (openTab == "videos") {
                var key = intent.getStringExtra("PARAM_THREE")
                if (key != null) {
                    if (key.isHtmlEncoded()) key = key.htmlDecode()
                    viewModel.openVideo(key, endDate)
                }
            }
        }

        if (openJoinTab) {
            openJoinTab = false
            // An owner id of -1 always counts as not the owner. For example, ownerId -1 makes
            // isBatchOwner false, so the join screen opens only if the co-owner student-management
            // flag equals FlagValue.YES.value. A null batch leaves the decision to
            // viewModel.isOwner(null).
            val isBatchOwner =
                !(batch != null && batch!!.ownerId == -1) && viewModel.isOwner(batch?.ownerId)
            val canOpenJoin = if (isBatchOwner) true else {
                coownerSettings?.studentManagementPermission == FlagValue.YES.value
            }
            if (canOpenJoin) {
                val intent = Intent(this, RequestedStudentsActivity::class.java)
                intent.putExtra("PARAM_BATCH_CODE", endDate)
                intent.putExtra("PARAM_BATCH_NAME", batch?.name)
                intent.putExtra("PARAM_BATCH_SHARE_MESSAGE", batch?.shareMessage)
                intent.putExtra("PARAM_BATCH_ID", batch?.batchId)
                intent.putExtra("PARAM_BATCH_OWNER_ID", batch?.ownerUserId)
                intent.putExtra("PARAM_IS_ONLINE_BATCH", false)
                intent.putExtra("param_coowner_settings", coownerSettings)
                // checkBatchPremium is evaluated while the intent is built. It may show the
                // premium dialog or a message before the screen starts.
                intent.putExtra("PARAM_IS_BATCH_PREMIUM", checkBatchPremium())
                startActivity(intent)
            }
        }
    }

    private fun scheduleInitialTabSelect() {
        binding.viewPager.post { selectOpenTab() }
    }

    // Opens the tab requested via openTab: a fragment tag, a tab position or a tab label
    private fun selectOpenTab() {
        // Known tags map to their tab labels. Homework, study material and live match when openTab
        // equals that tab's position as text; with the default order, "3" selects homework. These
        // checks run in order, so the first match wins. Anything else is looked up as an
        // upper-cased label. The result is ignored when it equals FlagValue.NO.value or is not
        // below the tab count.
        val adapter = pagerAdapter ?: return
        when {
            openTab == BatchOverviewFragment.TAG ->
                binding.viewPager.currentItem = adapter.getTabPosition(getString(R.string.view_pager_batch_details_overview))
            openTab == StudentsListFragment.TAG ->
                binding.viewPager.currentItem = adapter.getTabPosition(getString(R.string.view_pager_batch_details_students))
            openTab == "TutorAttendanceFragment" ->
                binding.viewPager.currentItem = adapter.getTabPosition(getString(R.string.view_pager_batch_details_attendance))
            openTab == "AnnouncementHistoryFragment" ->
                binding.viewPager.currentItem = adapter.getTabPosition(getString(R.string.view_pager_batch_details_announcements))
            openTab == "BatchDetailsTestsFragment" ->
                binding.viewPager.currentItem = adapter.getTabPosition(getString(R.string.view_pager_batch_details_tests))
            openTab == "ResourcesFragment" ->
                binding.viewPager.currentItem = adapter.getTabPosition(getString(R.string.view_pager_batch_details_resources))
            openTab == adapter.getTabPosition(getString(R.string.view_pager_batch_details_homework)).toString() ->
                binding.viewPager.currentItem = adapter.getTabPosition(getString(R.string.view_pager_batch_details_homework))
            openTab == adapter.getTabPosition(getString(R.string.view_pager_batch_details_study_material)).toString() ->
                binding.viewPager.currentItem = adapter.getTabPosition(getString(R.string.view_pager_batch_details_study_material))
            openTab == adapter.getTabPosition(getString(R.string.view_pager_batch_details_live)).toString() ->
                binding.viewPager.currentItem = adapter.getTabPosition(getString(R.string.view_pager_batch_details_live))
            else -> {
                val position = adapter.getTabPosition(openTab?.uppercase())
                if (position != FlagValue.NO.value && position < adapter.count) {
                    binding.viewPager.currentItem = position
                }
            }
        }
    }

    fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
    }

    /**
     * Runs after each tabs-order result. The toolbar must be set before the pager is built, and
     * the days list is reset to Day.getDaysList(true) after the header is drawn.
     */
    private fun initViews() {
        setupToolbar()
        setupViewPager()
        updateHeader()
        days = Day.getDaysList(true)
    }

    /**
     * Hides the progress bar and the header layout. The subtitle shows the owner string for the
     * owner and the faculty string for everyone else.
     */
    private fun updateHeader() {
        val batchName = batch?.name
        binding.tvTitle.text = batchName?.trim()
        binding.progressBar.visibility = View.GONE
        binding.layoutHeader.visibility = View.GONE
        if (viewModel.isOwner(batch?.ownerId)) binding.tvSubtitle.text =
            getString(R.string.owner) else binding.tvSubtitle.text =
            getString(R.string.activity_attendance_id_tv_faculty_text)
    }

    override fun getOrganizationDetails(): OrganizationDetails? {
        return viewModel.getOrganizationDetails()
    }

    /**
     * Does nothing while the students fragment does not exist. Otherwise it sets the requested or
     * current status filter first and then switches the pager to the students tab.
     */
    override fun openStudentsTab(showRequested: Boolean) {
        if (studentsFragment != null) {
            if (showRequested) {
                studentsFragment?.onStatusChanged(StudentStatus.REQUESTED.value)
            } else {
                studentsFragment?.onStatusChanged(StudentStatus.CURRENT.value)
            }
            pagerAdapter?.let {
                binding.viewPager.currentItem = it.getTabPosition(getString(R.string.view_pager_batch_details_students))
            }
        }
    }

    /**
     * Always launches with request code 9432. In onActivityResult, result 1001 opens settings and
     * result 12311 replaces the batch.
     */
    override fun showBatchUpdate(requestCode: Int, fromSettings: Boolean) {
        val intent = Intent(this, UpdateBatchActivity::class.java)
        intent.putExtra("param_batch_details", batch)
        intent.putExtra("OPEN_FROM_SETTINGS", fromSettings)
        startActivityForResult(intent, 9432)
    }

    override fun refreshOverviewFragment() {
        if (overviewFragment != null) {
            overviewFragment!!.isLoading
        }
    }

    /**
     * Looks the position up by the string-resource label. When a server-ordered tab uses a
     * different label, the lookup follows getTabPosition's handling of an unknown label.
     */
    override fun showAnnouncementsTab() {
        val adapter = pagerAdapter ?: return
        val position = adapter.getTabPosition(getString(R.string.view_pager_batch_details_announcements))
        binding.viewPager.currentItem = position
    }

    override fun showAttendanceTab() {
        val adapter = pagerAdapter ?: return
        val position = adapter.getTabPosition(getString(R.string.view_pager_batch_details_attendance))
        binding.viewPager.currentItem = position
    }

    /**
     * Opens the calendar screen when the calendar is enabled, otherwise the list screen. The list
     * screen returns through request code 9433, which refreshes the overview whatever its result.
     */
    override fun openBatchTiming() {
        if (viewModel.isCalendarEnabled()) openBatchTimingsCalendar() else {
            val intent = Intent(this, BatchTimingActivity::class.java)
            intent.putExtra("PARAM_BATCH_CODE", batch?.batchCode)
            intent.putExtra("PARAM_BATCH_NAME", batch?.name)
            intent.putExtra("PARAM_COURSE_ID", batch?.courseId)
            intent.putExtra("PARAM_BATCH_ID", batch?.batchId)
            intent.putExtra("PARAM_BATCH_NAME", batch?.name)
            intent.putExtra("PARAM_BATCH_OWNER_ID", batch?.ownerId)
            intent.putExtra("PARAM_BATCH_OWNER_UID", batch?.ownerUserId)
            intent.putExtra("PARAM_BATCH_OWNER_NAME", batch?.ownerName)
            intent.putExtra("PARAM_HAS_EDIT_PERM", resolveEditPermission())
            startActivityForResult(intent, 9433)
        }

    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * registerForActivityResult requires. The overview refreshes its batch only on RESULT_OK.
     */
    private val calendarLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK && overviewFragment != null)
                overviewFragment?.refreshBatch()
        }

    private fun openBatchTimingsCalendar() {
        val intent = Intent(this, BatchTimingsWithCalender::class.java)
        intent.putExtra("PARAM_BATCH_ID", batch?.batchId)
        intent.putExtra("PARAM_BATCH_CREATED_DATE", batch?.createdDate)
        intent.putExtra("PARAM_BATCH_OWNER_NAME", batch?.ownerName)
        intent.putExtra("PARAM_BATCH_CODE", batch?.batchCode)
        intent.putExtra("PARAM_BATCH_OWNER_ID", batch?.ownerId)
        intent.putExtra("PARAM_HAS_EDIT_PERM", resolveEditPermission())

        calendarLauncher.launch(intent)
    }

    /**
     * Returns 1 for a user with edit access who is also a student manager, or for the owner.
     * Anyone else gets the batch's co-owner batchEditPermission, which may be null when the batch
     * or its settings are missing. For example, a co-owner with permission 0 gets 0.
     */
    private fun resolveEditPermission() = when {
        viewModel.getHasEditAccess() && viewModel.isStudentManager() -> 1
        viewModel.isOwner(batch?.ownerId) -> 1
        else -> batch?.batchCoownerSettings?.batchEditPermission
    }

    /**
     * Nothing opens when checkBatchPremium fails. The settings screen's results arrive under
     * request code 1222.
     */
    override fun openBatchSettings() {
        if (!checkBatchPremium()) return

        viewModel.getHasEditAccess()

        val intent = Intent(this, BatchSettingsActivity::class.java)
        intent.putExtra("param_batch_details", batch)
        intent.putExtra("param_coowner_settings", coownerSettings)
        startActivityForResult(intent, 1222)
    }

    /**
     * Results return under request code 1231. A returned batch code restarts this screen for the
     * new batch.
     */
    private fun openCreateBatch() {
        val intent = Intent(this, CreateBatchActivity::class.java)
        intent.putExtra("param_batch_details", batch)
        startActivityForResult(intent, 1231)
    }

    /**
     * Returns under request code 101. On RESULT_OK, the student list and the overview refresh
     * there.
     */
    override fun openAddStudents() {
        val intent = Intent(this@BatchDetailsActivity, AddStudentsActivity::class.java)
        intent.putExtra("PARAM_BATCH_ID", batch?.batchId)
        intent.putExtra("PARAM_BATCH_CODE", batch?.batchCode)
        intent.putExtra("PARAM_BATCH_NAME", batch?.name)
        intent.putExtra("param_add_type", 4)
        startActivityForResult(intent, 101)
    }

    /**
     * Gated by the premium check. Edits come back as result 767 and deletions as 768 under request
     * code 765.
     */
    override fun openAnnouncementPreview(noticeHistoryItem: NoticeHistoryItem?) {
        if (checkBatchPremium()) {
            val intent = Intent(this, AnnouncementPreviewActivity::class.java)
            intent.putExtra("param_notice_item", noticeHistoryItem)
            intent.putExtra("PARAM_BATCH_CODE", batch?.batchCode)
            intent.putExtra("PARAM_BATCH_ID", batch?.batchId)
            intent.putExtra("PARAM_BATCH_OWNER_ID", batch?.ownerId)
            intent.putExtra("PARAM_BATCH_OWNER_PRO_STATUS", batch?.ownerPremiumStatus)
            intent.putExtra("param_coowner_settings", coownerSettings)
            intent.putExtra("PARAM_BATCH_NAME", batch?.name)
            startActivityForResult(intent, 765)
        }
    }

    /**
     * An archived batch always fails, with the archive snackbar. Otherwise it fails only when the
     * batch exists and its owner's premium status equals FlagValue.NO.value: the owner then sees
     * PremiumDialog and others see a dismissible error. A null batch, or any other status, returns
     * true without showing anything.
     */
    override fun checkBatchPremium(): Boolean {

        if (!archived) {
            if (batch != null && batch!!.ownerPremiumStatus == FlagValue.NO.value) {

            } else return true
            if (viewModel.isOwner(batch?.ownerId)) PremiumDialog().show(
                supportFragmentManager, PremiumDialog.TAG
            ) else showErrorResDismissible(R.string.premium_expired_purchase_again, false)
        } else {
            showSnackbarRes(R.string.archive_batch)
            return false
        }
        return false
    }

    /**
     * The overlay also uses this listener but matches no branch, so a tap on it does nothing here.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.fab_batch_details -> onFabClick()
            R.id.iv_back -> onBackPressed()
            R.id.iv_toolbar_settings -> openBatchSettings()
        }
    }

    /**
     * Dispatches by the type of the fragment at the current page. Pages of any other type, such as
     * the overview or students, ignore the button.
     */
    private fun onFabClick() {
        when (pagerAdapter?.getItem(binding.viewPager.currentItem)) {
            is AnnouncementsFragment -> announcementsFragment?.showCreateDialog()
            is BatchDetailsTestsFragment -> testsFragment?.onFabClicked("FAB")
            is ResourcesFragment -> resourcesFragment?.onFabClick()
            is HomeworkFragment -> homeworkFragment?.onAddClick()
        }
    }

    fun checkCurrentFragment() {
        val isOverviewFragment = pagerAdapter?.let {
            it.getItem(binding.viewPager.currentItem) is BatchOverviewFragment
        } ?: false
    }

    override fun onAddStudentsRequested() {
        openAddStudents()
    }

    override fun onBatchUpdated() {

    }

    /**
     * Does not call the base implementation. Leaving always goes through finishWithResult, so the
     * caller receives result code 12322.
     */
    override fun onBackPressed() {
        checkCurrentFragment()
        finishWithResult()
    }

    /**
     * Each request code matches one launch made by this activity. Unknown codes and unlisted
     * result codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            765 -> {
                // Edited (767) or deleted (768) results only refresh the list when they carry the
                // notice item and an announcements fragment exists.
                if (announcementsFragment == null) return

                when (resultCode) {
                    767 -> {
                        val updated = data?.getParcelableExtra<NoticeHistoryItem>("param_notice_item")
                        if (updated != null) {
                            announcementsFragment?.onNoticeEdited()
                        }
                    }

                    768 -> {
                        val deleted = data?.getParcelableExtra<NoticeHistoryItem>("param_notice_item")
                        if (deleted != null) {
                            announcementsFragment?.onNoticeDeleted()
                        }
                    }
                }
            }

            101 -> {
                // The student events are sent only when at least one student came back. The
                // overview and live tabs refresh on any RESULT_OK with data, even when the list is
                // empty.
                if (data != null && resultCode == RESULT_OK) {
                    val addedStudents = data.getParcelableArrayListExtra<Parcelable>(
                        "param_added_students"
                    )
                    if (addedStudents != null && addedStudents.size > 0) {
                        studentsFragment?.onStatusChanged(StudentStatus.CURRENT.value)
                        (applicationContext as ValmeraApplication).appEventBus.send(
                            StudentsAddedEvent(true)
                        )
                        (applicationContext as ValmeraApplication).appEventBus.send(
                            StudentsRefreshEvent()
                        )
                    }
                    overviewFragment?.refreshBatch()
                    liveFragment?.refreshLive()
                }
            }

            // Every settings result except 12322 re-applies the returned co-owner settings before
            // any follow-up. The follow-up for 12311 is the batch update screen, for 12326 batch
            // creation, and for 12321 batch timings.
            1222 -> {
                when (resultCode) {
                    RESULT_OK -> {
                        coownerSettingsModels = data?.getParcelableArrayListExtra("param_coowner_settings")
                        notifyFragmentsCoownerChanged()
                    }

                    12311 -> {
                        coownerSettingsModels = data?.getParcelableArrayListExtra("param_coowner_settings")
                        notifyFragmentsCoownerChanged()
                        showBatchUpdate(12311, true)
                    }

                    12326 -> {
                        coownerSettingsModels = data?.getParcelableArrayListExtra("param_coowner_settings")
                        notifyFragmentsCoownerChanged()
                        openCreateBatch()
                    }

                    12321 -> {
                        coownerSettingsModels = data?.getParcelableArrayListExtra("param_coowner_settings")
                        notifyFragmentsCoownerChanged()
                        openBatchTiming()
                    }

                    12322 -> {
                        finishWithResult()
                    }
                }
            }

            1231 -> {
                if (resultCode == RESULT_OK) {
                    var newBatchCode: String? = null
                    if (data != null) newBatchCode = data.getStringExtra("PARAM_BATCH_CODE")
                    // Restarts this screen with only the new batch code, so the new instance reads
                    // 0 as its batch id.
                    if (!TextUtils.isEmpty(newBatchCode)) {
                        val intent = Intent(this, BatchDetailsActivity::class.java)
                        intent.putExtra("PARAM_BATCH_CODE", newBatchCode)
                        startActivity(intent)
                        finish()
                    }
                }
            }

            9432 -> {
                when (resultCode) {
                    1001 -> openBatchSettings()

                    12311 -> {
                        // Assigned directly instead of through setBatchDetails, so coownerSettings
                        // and eventParams keep their earlier values. The extra may be null, and
                        // that null is then passed on to the header and fragments.
                        batch = data?.getParcelableExtra("param_batch_details")
                        updateHeader()
                        overviewFragment?.setBatch(batch)
                        overviewFragment?.refreshOverview()
                        if (studentsFragment != null) {
                            batch?.ownerId?.let { ownerId ->
                                studentsFragment?.updateBatch(batch?.batchCode, ownerId)
                            }
                        }
                        if (announcementsFragment != null) {
                            batch?.ownerId?.let { ownerId ->
                                announcementsFragment?.onBatchUpdated(batch?.batchCode, ownerId)
                            }
                        }
                        testsFragment?.onBatchUpdated(batch)
                        // The update screen can ask for the timings screen to open next by setting
                        // OPEN_TIMING.
                        if (data != null && data.getBooleanExtra("OPEN_TIMING", false))
                            openBatchTiming()
                    }
                }
            }

            9433 -> overviewFragment?.refreshBatch()
        }
    }

    override fun onPageSelectedTab(index: Int) {

    }

    /**
     * Fragments can dim the screen with the overlay. Selecting any page hides it again in
     * onPageSelected.
     */
    override fun setOverlayVisible(enable: Boolean) {
        binding.overlay.visibility = enable.toVisibility()
    }

    override fun onLoadingChanged(isLoading: Boolean) {

    }

    override fun onRefreshChanged(isRefreshing: Boolean) {

    }

    /**
     * The settings are stored only when the server list has at least one tab, and that list is
     * sorted in place by ascending order. For example, orders 3, 1, 2 become 1, 2, 3. An
     * exception, such as one from a null order, is caught after the field was set, and initViews
     * still runs. An empty list leaves the field as it was, so a first call builds the default
     * tabs.
     */
    private fun applyTabsOrder(tabsOrderSettings: BatchTabsOrderSettings) {
        try {
            if (tabsOrderSettings.data.tabs.size > 0) {
                this.tabsOrderSettings = tabsOrderSettings
                tabsOrderSettings.data?.tabs?.sortWith { o1: BatchTabsModel, o2: BatchTabsModel ->
                    o1.order!! - o2.order!!
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        initViews()
    }

    companion object

}
