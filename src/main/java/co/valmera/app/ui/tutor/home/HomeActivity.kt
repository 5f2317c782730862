/*
 * Hosts the tutor's home screen. It is a ViewPager of tab fragments driven by a bottom navigation
 * bar whose tabs, icons and badges come from a server tab list, plus toolbar shortcuts, coach
 * marks, roadblock and terms dialogs. onCreate builds the view model and reads any notification
 * extras into batchCode, tabName and chatMessage. It then builds the tabs from a cached tab
 * response or from the view model's LiveData, so the extras must be read before setupTabs hands
 * them to the fragment factories. Menu item ids equal tab indexes, which lets the navigation
 * listener, badges and saved-tab navigation move between menu items, the tabs list and pager
 * pages. Page changes go through pageChangeListener, which swaps tab icons, sets the floating add
 * button for each fragment type and loads page data on demand; lifecycle callbacks send pause,
 * resume and stop events to the application's player manager.
 */
package co.valmera.app.ui.tutor.home

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView

import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import bc.BatchesTabFragment
import grow.GrowFragment

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.ToolbarItem
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.tabs.CallHelpModel
import co.valmera.app.ui.common.appSharability.data.AnalyticsEventData
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.chatV2.FeedbackActivity
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.tutor.batchdetails.students.BatchStudentsFragment
import co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment
import co.valmera.app.ui.tutor.feemanagement.PaymentsActivity
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.skydoves.balloon.Balloon

import co.valmera.app.ui.base.BaseActivity
import d9.BaseFragment
import d9.ResourceStatus

import ec.InfoTabFragment

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

import co.valmera.app.databinding.ActivityHomeBinding
import co.valmera.app.databinding.ToolbarImageBinding

import dialogs.TermsAndConditionsDialog
import dialogs.FullScreenDialog

import utils.AppConstants
import mj.CollectionUtils
import common.CoachMarkHelper
import utils.DateUtils2
import mj.DeeplinkHandler
import utils.ImageLoader
import mj.Logger

import org.json.JSONObject

import viewmodel.TutorHomeViewModel

import batches.BatchesFragment

import timetable.TimetableFragment
import profile.ProfileFragment
import reports.ReportsFragment
import store.StoreTabFragment
import storelist.StoreListFragment
import placeholder.EmptyFragment
import help.HelpDialog
import i9.AppSharingDialog
import adapters.BatchDetailsPagerAdapter
import appstate.AppState
import analytics.Analytics
import events.PlayerEvent
import jc.ViewUtils
import listeners.HomeListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.transition.Transition

/**
 * Acts as the listener for several tab fragments and for the terms dialog; the overrides below
 * answer those callbacks by reading or changing the pager, the tabs list and the view model.
 */
class HomeActivity : BaseActivity(), BatchesFragment.BatchesListener, TimetableFragment.TimetableListener,
    ChatsListFragment.ChatTabListener, InfoTabFragment.InfoTabListener, BatchesTabFragment.BatchesTabListener,
    ProfileFragment.ProfileListener, HomeListener, TermsAndConditionsDialog.TermsDialogListener {

    /**
     * Message from a new-message notification. It is passed to ChatsListFragment.newInstance when
     * the chats page is created, and openChats clears it once the chats page is selected.
     */
    private var chatMessage: DbMessage? = null
    /**
     * Batch code taken from a batch-request notification's JSON; it is only read when the batches
     * page is created in setupTabs.
     */
    private var batchCode: String? = null
    /**
     * Screen name to open after the tabs are built. It is set from PARAM_TAB_NAME, from a
     * notification type, or to SCREEN_HOME by navigateToTab, and navigateToSavedTab matches it
     * against each tab's screen, ignoring case.
     */
    private var tabName: String? = null
    /**
     * Index of the page last handled by onPageSelected. It is read there before being overwritten,
     * so it still names the previous page while that tab's icon is reset.
     */
    private var selectedTabPosition = 0
    /**
     * Tabs from the server, at most five after handleTabsResponse; index i matches pager page i
     * and menu item id i.
     */
    private var tabs: ArrayList<BottomTabs>? = null
    /**
     * Call-help details from the tab response. When null, the GrowFragment add-button click does
     * nothing and the call button stays hidden in onPageSelected.
     */
    private var callHelp: CallHelpModel? = null
    lateinit var binding: ActivityHomeBinding
    lateinit var tutorHomeViewModel: TutorHomeViewModel
    /**
     * Created only when the terms LiveData delivers data, which is why onTermsAccepted checks
     * isInitialized before dismissing.
     */
    lateinit var termsAndConditionsDialog: TermsAndConditionsDialog

    companion object {}

    /**
     * Order matters here. The view model must exist before initViews, because loadBottomTabs uses
     * it and the lateinit field would throw if read earlier. Registering the observers after
     * fetchHomeData is harmless, because LiveData delivers its latest value to a new observer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupViewModel()
        initViews()
        tutorHomeViewModel.fetchHomeData()
        openFreeResourcesIfRequested()
        observeViewModel()
        // In-app roadblock data is requested only when the application flags premium home; the
        // result arrives through getInAppRoadblockLiveData.
        if ((application as ValmeraApplication).isPremiumHomeEnabled) {
            getViewModel().fetchInAppData()
        }
    }

    private fun setupViewModel() {
        tutorHomeViewModel = ViewModelProvider(this, vmFactory)[TutorHomeViewModel::class.java]
        appComponent.inject(this)
    }

    /**
     * Called at the end of setupTabs, once the adapter is set, so the listeners act on real pages.
     */
    private fun setupPagerListeners() {
        binding.viewPagerHome.addOnPageChangeListener(pageChangeListener)
        // Only when a screen was requested, by a notification or by navigateToTab, does the pager
        // jump to it. With a valid PARAM_BATCH_CODE extra, it also asks the view model for that
        // batch's details.
        tabName?.let {
            navigateToSavedTab()
            if (intent.hasExtra("PARAM_BATCH_CODE")) {
                intent.getStringExtra("PARAM_BATCH_CODE")?.let {
                    if (ViewUtils.isValid(it)) tutorHomeViewModel.fetchBatchDetails(it)
                }
            }
        }
        // Menu item ids are tab indexes. The selected item's id picks the tab, the tab's name
        // picks the pager page, and the item switches to the tab's selected icon; returning true
        // marks the item selected.
        binding.bottomView.setOnNavigationItemSelectedListener { menuItem ->
            binding.viewPagerHome.setCurrentItem(
                getPagerAdapter().getFragmentPosition(getTabs()?.get(menuItem.itemId)?.name),
                true
            )
            getTabs()?.firstOrNull { it.name == menuItem.title }?.selectedImageUrl?.let {
                loadTabIcon(it, menuItem.itemId)
            }
            true
        }
        // ViewPager does not call onPageSelected for the page already current when a listener is
        // added, so a current page other than the first is replayed by hand to set its icon,
        // button and data.
        if (binding.viewPagerHome.currentItem > 0) {
            pageChangeListener.onPageSelected(binding.viewPagerHome.currentItem)
        }
        // Setting selectedItemId fires the listener above, which moves the pager to the page
        // stored in selectedTabPosition (0 on a first launch).
        binding.bottomView.selectedItemId = selectedTabPosition
    }

    /**
     * Every observer is bound to this activity's lifecycle, so callbacks stop once it is
     * destroyed.
     */
    private fun observeViewModel() {
        tutorHomeViewModel.getBottomTabsLiveData().observe(this@HomeActivity) {
            when (it.status) {
                // showPermissionDialog only shows the progress dialog. Success and error both
                // dismiss it, success through handleTabsResponse.
                ResourceStatus.LOADING -> showPermissionDialog()
                ResourceStatus.SUCCESS -> handleTabsResponse(it.data)
                ResourceStatus.ERROR -> dismissProgressDialog()
                else -> {}
            }
        }
        tutorHomeViewModel.getToolbarItemsLiveData().observe(this@HomeActivity) {
            // Toolbar items are added only when hasPendingContent is true, and are then read with
            // getContent; the sharing observer below follows the same rule.
            if (it.hasPendingContent()) {
                this@HomeActivity.addToolbarItems(it.getContent())
            }
        }
        tutorHomeViewModel.getOpenCategoryLiveData().observe(this@HomeActivity) {
            // The check it == true also rules out a null value. The category screen opens only if
            // the application still flags selection as pending.
            if (it == true) {
                openCategoryIfPending()
            }
        }
        tutorHomeViewModel.getAppSharingLiveData().observe(this@HomeActivity) {
            if (it.hasPendingContent()) {
                this@HomeActivity.showShareDialog(it.getContent())
            }
        }
        tutorHomeViewModel.getTabPositionLiveData().observe(this@HomeActivity) {
            when (it.status) {
                ResourceStatus.LOADING -> showPermissionDialog()
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    it.data?.let {
                        // The received value is converted with toInt. A value of 0 opens batch
                        // details through a deeplink; any other value sends the pager to the
                        // SCREEN_HOME tab.
                        this@HomeActivity.navigateToTab(it.toInt())
                    }
                }
                ResourceStatus.ERROR -> dismissProgressDialog()
                else -> {}
            }
        }
        tutorHomeViewModel.getCustomerFeedbackLiveData().observe(this@HomeActivity) {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    // Any successful feedback response only opens the feedback screen if the
                    // application flags it as pending; the response data itself is not read.
                    this@HomeActivity.openFeedbackIfPending()
                }
                else -> {}
            }
        }
        tutorHomeViewModel.getInAppRoadblockLiveData().observe(this@HomeActivity) {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    it.data?.let { inAppRoadblockResponseModel ->
                        inAppRoadblockResponseModel.data?.let { roadblocks ->
                            for (inAppRoadblockDataModel in roadblocks) {
                                // Roadblocks whose category id is already in the data manager's
                                // shown map are skipped, so only the first unshown one is loaded.
                                if (this@HomeActivity.getViewModel().getDataManager().getShownRoadblocks().isNotEmpty()
                                    && this@HomeActivity.getViewModel().getDataManager().getShownRoadblocks()
                                        .containsKey(inAppRoadblockDataModel.roadblockCategoryId)
                                ) {
                                    continue
                                }
                                // The creative is fetched as a Bitmap with submit(), and the
                                // dialog is shown from the listener rather than from a target.
                                Glide.with(this@HomeActivity)
                                    .asBitmap()
                                    .load(inAppRoadblockDataModel.creative)
                                    .listener(object : RequestListener<Bitmap> {
                                        override fun onLoadFailed(
                                            e: GlideException?,
                                            model: Any?,
                                            target: Target<Bitmap>,
                                            isFirstResource: Boolean
                                        ): Boolean {
                                            // Returning true tells Glide the failure is handled.
                                            // Nothing is shown and, because of the break below, no
                                            // other roadblock is tried for this delivery.
                                            return true
                                        }

                                        override fun onResourceReady(
                                            resource: Bitmap,
                                            model: Any,
                                            target: Target<Bitmap>?,
                                            dataSource: DataSource,
                                            isFirstResource: Boolean
                                        ): Boolean {
                                            // The full-screen dialog gets the roadblock model, the
                                            // decoded bitmap and the data manager.
                                            FullScreenDialog.newInstance(
                                                inAppRoadblockDataModel,
                                                resource,
                                                this@HomeActivity.getViewModel().getDataManager()
                                            ).show(
                                                supportFragmentManager,
                                                "FullScreenDialog"
                                            )
                                            return true
                                        }
                                    })
                                    .submit()
                                // displaying data for one roadblock only
                                break
                            }
                        }
                    }
                }
                else -> {}
            }
        }
        tutorHomeViewModel.getTermsAndConditionsLiveData().observe(this@HomeActivity) {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    it.data?.apply {
                        // The response data becomes the dialog's content and this activity becomes
                        // its listener; onTermsAccepted answers it.
                        termsAndConditionsDialog = TermsAndConditionsDialog(this, this@HomeActivity)
                        termsAndConditionsDialog.show(
                            supportFragmentManager,
                            HomeActivity::class.java.simpleName
                        )
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Reads and clears the application's pending flag before starting the screen, so repeated
     * deliveries open CategoryActivity only once each time the flag is set.
     */
    fun openCategoryIfPending() {
        if ((application as ValmeraApplication).isCategorySelectionPending) {
            (application as ValmeraApplication).isCategorySelectionPending = false
            val intent = Intent(getAppContext(), CategoryActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Same clear-then-start pattern as openCategoryIfPending, here for FeedbackActivity.
     */
    fun openFeedbackIfPending() {
        if ((application as ValmeraApplication).isFeedbackPending) {
            (application as ValmeraApplication).isFeedbackPending = false
            startActivity(Intent(getAppContext(), FeedbackActivity::class.java))
        }
    }

    /**
     * Handles every page change, whether it comes from a swipe, from the bottom bar or from
     * setupPagerListeners replaying the current page.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        @SuppressLint("RestrictedApi")
        override fun onPageSelected(position: Int) {
            // Before selectedTabPosition is updated it still holds the previous page, so the
            // previous tab gets its unselected imageUrl back. When the change comes from the bar,
            // the bottom bar listener sets the new tab's selected icon.
            getTabs()?.let { bottomTabs ->
                loadTabIcon(
                    bottomTabs[selectedTabPosition].imageUrl,
                    selectedTabPosition
                )
                trackTabCardClick(bottomTabs[position].name, selectedTabPosition)
            }
            selectedTabPosition = position
            // Every page change runs refreshFragments over all pages and then hides the keyboard.
            refreshFragments()
            onTabSwitched()
            // The cast requires every page returned by the adapter to be a BaseFragment.
            val fragment = getPagerAdapter().getItem(position) as BaseFragment
            tutorHomeViewModel.isRestrictedUser()
            // Moving to any page other than a GrowFragment sends a pause event to the
            // application's player manager.
            if (fragment !is GrowFragment) {
                (getAppContext()?.applicationContext as? ValmeraApplication)?.getPlayerManager()?.sendEvent(
                    PlayerEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null)
                )
            }
            // Selecting a tab clears its badge, such as the chats badge set by onSocketEvent.
            setBadge(selectedTabPosition, false)
            when (fragment) {
                is BatchesFragment -> {
                    // The add button is hidden for organisation accounts whose batch-creation flag
                    // is true, and for restricted users; otherwise it shows the plus icon.
                    if ((tutorHomeViewModel.isOrganisationAccount()
                                && ViewUtils.toBoolean(tutorHomeViewModel.getDataManager().getBatchCreationFlag()))
                        || tutorHomeViewModel.isRestrictedUser())
                        binding.fabAdd.hide()
                    else {
                        binding.fabAdd.setImageDrawable(resources.getDrawable(R.drawable.ic_add_plus))
                        binding.fabAdd.show()
                    }
                }
                is ChatsListFragment -> {
                    // Selecting chats hides the add button, logs chat_icon_click (with the tutor
                    // id for tutors) and clears chatMessage through openChats.
                    fragment.onChatsTabSelected()

                    binding.fabAdd.hide()
                    val data = HashMap<String, Any>().apply {
                        put("screen_name", "home")
                        if (tutorHomeViewModel.isTutor()) put("tutor_id", tutorHomeViewModel.getDataManager().getTutorId())
                    }
                    Analytics.logEvent("chat_icon_click", data, this@HomeActivity)
                    openChats()
                }
                is ReportsFragment -> {
                    fragment.refreshReports()
                    binding.fabAdd.hide()
                }
                is GrowFragment -> {
                    // The call button needs all four conditions: grow enabled, the current tab's
                    // screen exactly SCREEN_GROW, an international organisation, and callHelp from
                    // the tab response. A SCREEN_HOME tab also holds a GrowFragment but fails the
                    // screen check, so its button stays hidden.
                    if (tutorHomeViewModel.isGrowEnabled()) {
                        if (getTabs()?.let {
                                it[selectedTabPosition] != null && it[selectedTabPosition].screen == "SCREEN_GROW"
                            } == true
                            && ViewUtils.toBoolean(getViewModel().getOrganizationDetails()?.isInternational)
                            && callHelp != null
                        ) {
                            binding.fabAdd.show()
                            binding.fabAdd.setImageDrawable(resources.getDrawable(R.drawable.ic_call))
                        } else {
                            binding.fabAdd.hide()
                        }
                    } else {
                        binding.fabAdd.hide()
                    }
                }
                is StoreListFragment -> {
                    binding.fabAdd.hide()
                    val data = HashMap<String, Any>()
                    Analytics.logEvent("store_icon_click", data, this@HomeActivity)
                }
                is StoreTabFragment -> {
                    binding.fabAdd.hide()
                }
                is ProfileFragment -> {
                    binding.fabAdd.hide()
                }
                is TimetableFragment -> {
                    binding.fabAdd.setImageDrawable(resources.getDrawable(R.drawable.ic_add_plus))
                    binding.fabAdd.show()
                }
            }
            // Page data is loaded only for an attached page that reports it has not loaded yet; a
            // page already loaded is left as it is.
            if (!fragment.isDataLoaded() && fragment.isAdded) {
                fragment.loadData()
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    override fun requestPermissions(vararg permissions: String) = tutorHomeViewModel.checkPermissions(*permissions)

    override fun getViewModel(): TutorHomeViewModel = tutorHomeViewModel

    override fun getTabs() = tabs

    override fun setBottomTabs(tabs: ArrayList<BottomTabs>?) {
        this.tabs = tabs
    }

    /**
     * Only chat-context events of type message mark the chats tab. For example, with tabs
     * [SCREEN_HOME, SCREEN_CHATS] and page 0 selected, the badge on item 1 becomes visible. If
     * chats is already selected, or no tab shows chats, nothing changes.
     */
    override fun onSocketEvent(gse: GlobalSocketEvent) {
        super.onSocketEvent(gse)
        if (gse.context?.equals("chat", ignoreCase = true) == true && gse.type != null && gse.type.equals("message", true)) {
            getTabs()?.let { getIndexOfTab("SCREEN_CHATS", it) }?.apply {
                if (this != selectedTabPosition) setBadge(this, true)
            }
        }
    }

    /**
     * Routes the floating button to the current page. Page types not listed do nothing, and any
     * exception is logged rather than thrown.
     */
    override fun onAddClicked() {
        try {
            when (val fragment = getPagerAdapter().getItem(binding.viewPagerHome.currentItem)) {
                is BatchesFragment -> {
                    fragment.onAddBatchClicked()
                    if (tutorHomeViewModel.isTutor()) {
                        val data = HashMap<String, Any>().apply {
                            put("screen_name", "batch")
                            put("tutor_id", tutorHomeViewModel.getTutorDetails().tutorId)
                        }
                        Analytics.logEvent("batch_listing_add_icon_click", data, this@HomeActivity)
                    }
                }
                is TimetableFragment -> {
                    fragment.onAddTimetableClicked()
                }
                is ChatsListFragment -> {
                    fragment.onAddChatClicked()
                }
                is GrowFragment -> {
                    // Without callHelp, the Grow page click is ignored.
                    callHelp?.let {
                        fragment.onCallHelpClicked(it)
                    }
                }
            }
        } catch (e: Exception) {
            CollectionUtils.logException(e)
        }
    }

    override fun isChatTabSelected() =
        getPagerAdapter().getItem(binding.viewPagerHome.currentItem) as BaseFragment is ChatsListFragment

    /**
     * A cached tab response from AppState is used directly, after saving its reviewer value (-1
     * when absent) and resetting the application's refresh counter to zero. Only without a cache
     * are the tabs fetched, and they then arrive through the bottom tabs observer.
     */
    override fun loadBottomTabs() {
        AppState.getBottomTabsResponse()?.let {
            tutorHomeViewModel.getDataManager().setIsReviewer(it.data?.isReviewer ?: -1)
            handleTabsResponse(it)
            if (ValmeraApplication.tabsRefreshCounter > 0) {
                ValmeraApplication.tabsRefreshCounter = 0
            }
        } ?: tutorHomeViewModel.fetchBottomTabs()
    }

    private fun navigateToTab(position: Int) {
        when (position) {
            0 -> openBatchDetails()
            else -> {
                tabName = "SCREEN_HOME"
                navigateToSavedTab()
            }
        }
    }

    /**
     * callHelp is stored before setupTabs runs, so the initial button check there can see it. When
     * the helper reports more than five tabs, only the first five are kept; for example, seven
     * tabs give pages 0 to 4.
     */
    private fun handleTabsResponse(response: BottomTabsResponse?) {
        dismissProgressDialog()
        response?.data?.callHelp?.let { callHelp = it }
        response?.data?.tabs?.let {
            if (CollectionUtils.isGreaterThan(it.size, 5)) {
                setupTabs(ArrayList(it.subList(0, 5)), response?.data?.subscription)
            } else {
                setupTabs(it, response?.data?.subscription)
            }
        }
    }

    override fun getOrganizationDetails() = tutorHomeViewModel.getSavedOrganizationDetails()

    override fun onTermsAccepted() {
        if (::termsAndConditionsDialog.isInitialized) {
            termsAndConditionsDialog.dismiss()
        }
        tutorHomeViewModel.acceptTermsAndConditions()
    }

    override fun onRefreshRequested() {
        refreshHome()
    }

    override fun getViewBinding(): ActivityHomeBinding = binding

    @SuppressLint("RtlHardcoded")
    override fun handleNotificationIntent() {
        try {
            intent?.let {
                tabName = it.getStringExtra("PARAM_TAB_NAME")
                // An explicit PARAM_TAB_NAME takes precedence, and the notification type is then
                // not read at all.
                if (!TextUtils.isEmpty(tabName)) {
                    return
                }

                it.getStringExtra("type")?.apply {
                    if (this == AppConstants.NotificationType.BATCH_REQUEST.getValue()) {
                        // A malformed JSON string throws JSONException, which the catch below
                        // logs; tabName is then left unset.
                        it.getStringExtra("param_json_object")?.let { batchJson ->
                            batchCode = JSONObject(batchJson).optString("batchCode")
                        }
                        tabName = BatchStudentsFragment.SCREEN_NAME
                    }
                    else if (this == AppConstants.NotificationType.SMS_REMINDER.getValue()) {
                        openSmsReminder()
                    }
                    else if (this == AppConstants.NotificationType.FEES_PAID_ONLINE.getValue()) {
                        openFeesPaidOnline()
                    }
                    else if (this == AppConstants.NotificationType.PREMIUM_EXPIRY_REMIND.getValue()) {
                        // Premium-expiry reminders open the left drawer instead of choosing a tab.
                        binding.drawerLayout.openDrawer(Gravity.LEFT)
                    }
                    else if (this == AppConstants.MessageNotificationType.NEW_MESSAGE.getValue()) {
                        // New-message notifications select the chats tab and hand the message to
                        // the chats page when it is created.
                        chatMessage = it.getParcelableExtra("param_message")
                        tabName = AppConstants.ChatTabType.CHATS.getValue()
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e(HomeActivity::class.java.simpleName, "Handle notification ERROR : ")
            CollectionUtils.logException(e)
        }
    }

    /**
     * The player manager gets pause on onPause and onDestroy, stop on onStop and resume on
     * onResume. If the application context is not a ValmeraApplication, the safe cast makes each
     * call do nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        (getAppContext()?.applicationContext as? ValmeraApplication)?.getPlayerManager()?.sendEvent(
            PlayerEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null)
        )
    }

    override fun onPause() {
        super.onPause()
        (getAppContext()?.applicationContext as? ValmeraApplication)?.getPlayerManager()?.sendEvent(
            PlayerEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null)
        )
    }

    override fun onResume() {
        super.onResume()
        (getAppContext()?.applicationContext as? ValmeraApplication)?.getPlayerManager()?.sendEvent(
            PlayerEvent(AppConstants.PlayerAction.PLAYER_ACTION_RESUME, null)
        )
    }

    /**
     * Forwarded only when the current page is a ProfileFragment; otherwise the call has no effect.
     */
    override fun onTabNameChanged(tabName: String) {
        when (val fragment = getPagerAdapter().getItem(binding.viewPagerHome.currentItem) as BaseFragment) {
            is ProfileFragment -> {
                fragment.updateTabName(tabName)
            }
        }
    }

    override fun onFeatureToggled(status: Boolean) {
        when (val fragment = getPagerAdapter().getItem(binding.viewPagerHome.currentItem) as BaseFragment) {
            is ProfileFragment -> {
                fragment.updateFeatureStatus(status)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        (getAppContext()?.applicationContext as? ValmeraApplication)?.getPlayerManager()?.sendEvent(
            PlayerEvent(AppConstants.PlayerAction.PLAYER_ACTION_STOP, null)
        )
    }

    /**
     * Called from onCreate when PARAM_ACTIVITY_NAME is SCREEN_MATERIAL in any letter case. The tab
     * name and video id extras are passed on even when they are null.
     */
    private fun openFreeResourcesIfRequested() {
        val activityName = intent.getStringExtra("PARAM_ACTIVITY_NAME")
        if (activityName != null && activityName.equals("SCREEN_MATERIAL", true)) {
            FreeResourcesActivity.start(
                this,
                intent.getStringExtra("PARAM_TAB_NAME"),
                intent.getStringExtra("PARAM_VIDEO_ID")
            )
        }
    }

    /**
     * Builds one pager page for each tab and, for the first five, one menu item. A null tab list
     * returns before anything changes.
     */
    private fun setupTabs(tabs: ArrayList<BottomTabs>?, fixedModel: FixedModel?) {
        tabs ?: return
        setBottomTabs(tabs)
        val menu = binding.bottomView.menu
        // A fragment that BatchDetailsPagerAdapter.findFragment returns for this page is added as
        // it is; otherwise a new one is made for the screen type, and unknown screens get an
        // EmptyFragment.
        tabs.forEachIndexed { position, bottomTab ->
            val fragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPagerHome.id,
                getPagerAdapter().getFragmentPosition(bottomTab.name)
            )
            getPagerAdapter().addFragment(fragment ?: when (bottomTab.screen) {
                "SCREEN_HOME" -> GrowFragment.newInstance(bottomTab.query, fixedModel, false, bottomTab.screen)
                "SCREEN_BATCHES" ->  BatchesFragment.newInstance(batchCode, tabName)
                "SCREEN_TIMETABLE" -> TimetableFragment.newInstance()
                "SCREEN_CHATS" -> ChatsListFragment.newInstance(chatMessage)
                "SCREEN_GROW" -> GrowFragment.newInstance(bottomTab.query, null, false, bottomTab.screen)
                "SCREEN_STORE" -> {
                    // The store hierarchy id comes from PARAM_TAB_ID, falling back to an empty
                    // string when the extra is absent.
                    val hierarchyId = if(intent.hasExtra("PARAM_TAB_ID")) intent.getStringExtra("PARAM_TAB_ID") else ""
                    // Store tabs with store cards reuse GrowFragment, with the search flag passed
                    // as 1 or 0; other store tabs get a StoreListFragment.
                    if(bottomTab.hasStoreCards) GrowFragment.newStoreInstance(bottomTab.query, null, if(bottomTab.showSearchView) 1 else 0, bottomTab.refTabCategoryId, false, "SCREEN_STORE")
                    else StoreListFragment.newInstance(bottomTab.query, hierarchyId, false)
                }
                "SCREEN_STORE_OLD" -> {
                    val hierarchyId = if(intent.hasExtra("PARAM_TAB_ID")) intent.getStringExtra("PARAM_TAB_ID") else ""
                    hierarchyId?.let { StoreTabFragment.newInstance(it) }
                }
                "SCREEN_REPORTS" -> ReportsFragment.newInstance()
                "SCREEN_PROFILE" -> ProfileFragment.newInstance(tutorHomeViewModel.getCurrentUser().id, "")
                else -> EmptyFragment()
            }, bottomTab.name
            )
            // Item ids equal the tab index. The first item added starts with its selected icon and
            // the rest with their normal one; highlighted tabs also get a badge.
            if (menu.size() < 5) {
                menu.add(0, position, 0, bottomTab.name).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                loadTabIcon(if(menu.size() == 1 ) bottomTab.selectedImageUrl else bottomTab.imageUrl, position)
                if(ViewUtils.isTrue(bottomTab.isHighlighted)) {
                    showTabBadge(bottomTab)
                }
            }
        }
        // After the menu is complete, each tab flagged as new gets the view_new_badge layout added
        // to its item view, which is reached through the bottom view's first child.
        tabs.forEachIndexed { index, bottomTab ->
            if (bottomTab.isNew == AppConstants.YesNo.YES.value) {
                val bottomNavigationItemView = binding.bottomView.getChildAt(0) as BottomNavigationMenuView
                val itemView = bottomNavigationItemView.getChildAt(index) as BottomNavigationItemView
                itemView.addView(
                    LayoutInflater.from(this)
                        .inflate(R.layout.view_new_badge, itemView, false)
                )
            }
        }
        binding.viewPagerHome.adapter = getPagerAdapter()
        // Setting the limit to the page count keeps every page alive while the user swipes between
        // them.
        binding.viewPagerHome.offscreenPageLimit = getPagerAdapter().count
        binding.tabLayout.setupWithViewPager(binding.viewPagerHome)
        // Listeners are attached only now, after the adapter is set, and before the current page's
        // screen is read.
        setupPagerListeners()
        // Sets the initial button state for the current page. Unlike onPageSelected, a SCREEN_GROW
        // page here shows the call button unless the organisation is international and callHelp is
        // null.
        tabs[binding.viewPagerHome.currentItem].screen.apply {
            when(this) {
                "SCREEN_BATCHES", "SCREEN_TIMETABLE" -> { binding.fabAdd.show() }
                "SCREEN_GROW" -> {
                    if(ViewUtils.isTrue(getViewModel().getOrganizationDetails()?.isInternational) && callHelp == null) {
                        binding.fabAdd.hide()
                    }
                    else {
                        binding.fabAdd.setImageDrawable(resources.getDrawable(R.drawable.ic_call))
                        binding.fabAdd.show()
                    }
                }
            }
        }
        // The current page's data is loaded here if the page is attached; later pages load in
        // onPageSelected.
        try {
            when (val fragment = getPagerAdapter().getItem(binding.viewPagerHome.currentItem)) {
                is BaseFragment -> {
                    if (fragment.isAdded) fragment.loadData()
                }
            }
        } catch (e: Exception) {
            CollectionUtils.logException(e)
        }
    }

    /**
     * Loads a tab icon at 48 pixels and sets it on the menu item whose id equals position. If that
     * item does not exist, findItem returns null and the icon is dropped.
     */
    fun loadTabIcon(url: String?, position: Int) {
        Glide.with(baseContext).applyDefaultRequestOptions(
            RequestOptions()
                .override(48)).asBitmap().load(url).into(object : SimpleTarget<Bitmap>() {
            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                // retry over plain http when the secure load fails
                Glide.with(baseContext).asBitmap().load(url?.replace("https://", "http://")).into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            binding.bottomView.menu.findItem(position)?.icon =  BitmapDrawable(resources, resource)
                        }
                    })
            }
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                binding.bottomView.menu.findItem(position)?.icon =  BitmapDrawable(resources, resource)
            }
        })
    }

    /**
     * Opens the batch details deeplink from intent extras. The tab defaults to OVERVIEW, and
     * nothing opens without a batch code.
     */
    private fun openBatchDetails() {
        val batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        var batchTabName = intent.getStringExtra("PARAM_BATCH_TAB_NAME")
        val videoId = intent.getStringExtra("PARAM_VIDEO_ID")

        if (TextUtils.isEmpty(batchTabName)) {
            batchTabName = "OVERVIEW"
        }
        if (!TextUtils.isEmpty(batchCode)) {
            val deeplinkModel = DeeplinkModel().apply {
                screen = "SCREEN_BATCH_DETAILS"
                paramOne = batchCode
                paramTwo = batchTabName
                paramThree = videoId
            }
            DeeplinkHandler.openDeeplink(this, deeplinkModel, null)
        }
    }

    /**
     * The position is used as a menu index, so it must be below the menu size (five at most) or
     * getItem throws.
     */
    fun setBadge(position: Int, badgeVisibility: Boolean) {
        val itemId = binding.bottomView.menu.getItem(position).itemId
        val badge = binding.bottomView.getOrCreateBadge(itemId)
        badge.setVisible(badgeVisibility)
        badge.setBackgroundColor(Color.GREEN)
    }

    fun showHelpDialog() {
        HelpDialog().show(supportFragmentManager, HelpDialog.TAG)
    }

    /**
     * Needs the tabs to exist: with null tabs an exception is logged and nothing moves. The search
     * is posted to the pager, so it runs after the current message has been handled.
     */
    fun navigateToSavedTab() {
        val bottomTabs = getTabs()
        if (bottomTabs == null) {
            CollectionUtils.logException(Exception("Error: Can't navigate to specific tab as tabs are empty"))
            return
        }
        binding.viewPagerHome.post {
            if (!bottomTabs.isEmpty()) {
                var index = -1
                for (i in bottomTabs.indices) {
                    // Matching ignores case and stops at the first tab whose screen equals
                    // tabName.
                    if (bottomTabs[i].screen != null && bottomTabs[i].screen.equals(tabName, true)) {
                        index = i
                        break
                    }
                }
                // the new store tab falls back to the old store screen
                if (index == -1 && tabName.equals("SCREEN_STORE", true)) {
                    // This loop keeps the last SCREEN_STORE_OLD match. For example, tabs
                    // [SCREEN_HOME, SCREEN_BATCHES, SCREEN_STORE_OLD] with tabName screen_store
                    // give index 2.
                    for (i in bottomTabs.indices) {
                        if (bottomTabs[i].screen != null && bottomTabs[i].screen.equals("SCREEN_STORE_OLD", true)) {
                            index = i
                        }
                    }
                }
                // Tabs beyond the menu have no item, so only indexes below the menu size are
                // selected; selecting fires the bottom bar listener.
                if (index != -1 && index < binding.bottomView.menu.size()) {
                    binding.bottomView.selectedItemId = index
                }
            }
        }
    }

    /**
     * Shows the balloon under the icon only when the text, the CTA text and the visibility count
     * are all present.
     */
    private fun showCoachMarkBalloon(toolbarItem: ToolbarItem,
                                     iconView: ImageView
                                     ) {
        toolbarItem.coachMark?.let {
            if (it.coachMarkText == null || it.ctaText == null || it.visibilityCount == null) return
            CoachMarkHelper.createBalloon(
                this,
                it.coachMarkText,
                it.ctaText,
                it.visibilityCount,
                tutorHomeViewModel.getDataManager()
            ).showAlignBottom(iconView)
        }
    }

    /**
     * indexOf finds the first tab equal to the given one, and the badge goes on that position;
     * with null tabs the method returns without a badge.
     */
    fun showTabBadge(tab: BottomTabs) {
        val index = getTabs()?.indexOf(tab) ?: return
        val menu: Menu = binding.bottomView.menu
        val itemId = menu.getItem(index).itemId
        val badge = binding.bottomView.getOrCreateBadge(itemId)
        badge.setVisible(true)
        badge.setBackgroundColor(Color.GREEN)
    }

    /**
     * One counter and one date in the data manager serve every toolbar item. With visibilityCount
     * 3, a call on day one with count 0 shows the balloon and stores 1 with today's date. A second
     * call that day is skipped because the date matches, days two and three show it and reach 3,
     * and from then on 3 < 3 fails. A second item in the same pass is skipped because the stored
     * date already equals today.
     */
    private fun maybeShowCoachMark(
        toolbarItem: ToolbarItem,
        imageView: ImageView
    ) {
        val currentData = Date()
        val todayDate = SimpleDateFormat(DateUtils2.DATE_FORMAT, Locale.getDefault()).format(currentData)
        if(toolbarItem.coachMark == null) return
        toolbarItem.coachMark?.let { coachMark ->
            if(coachMark.coachMarkText.isNullOrEmpty() || coachMark.ctaText.isNullOrEmpty() || coachMark.visibilityCount==null ||  coachMark.visibilityCount == 0) return
            if(coachMark.visibilityCount != null){
                coachMark.visibilityCount?.let { count ->
                    if(count<1) return
                }
            }
            if(tutorHomeViewModel.getDataManager().getCoachMarkShownCount() ==0) {
                showCoachMarkBalloon(toolbarItem, imageView)
                val currentData = Date()
                val todayDate = SimpleDateFormat(DateUtils2.DATE_FORMAT, Locale.getDefault()).format(currentData)
                getViewModel().getDataManager().setCoachMarkShownCount(getViewModel().getDataManager().getCoachMarkShownCount() + 1)
                tutorHomeViewModel.getDataManager().setCoachMarkShownDate(todayDate)
                Log.d("shown_counter","shown :"+tutorHomeViewModel.getDataManager().getCoachMarkShownCount())
            }else{
                if(tutorHomeViewModel.getDataManager().getCoachMarkShownCount() < coachMark.visibilityCount!! && tutorHomeViewModel.getDataManager().getCoachMarkShownDate() != todayDate){
                    showCoachMarkBalloon(toolbarItem, imageView)
                    tutorHomeViewModel.getDataManager().setCoachMarkShownCount(tutorHomeViewModel.getDataManager().getCoachMarkShownCount() + 1)
                    tutorHomeViewModel.getDataManager().setCoachMarkShownDate(todayDate)
                }
            }
        }
    }

    /**
     * Each item with an icon URL adds a new view to the toolbar container. Items without one are
     * skipped, and a null list adds nothing.
     */
    fun addToolbarItems(data: ArrayList<ToolbarItem>?) {
        data.orEmpty().forEach { toolbarItem ->
            if (!toolbarItem.iconUrl.isNullOrEmpty()) {
                val toolbarBinding = ToolbarImageBinding.inflate(LayoutInflater.from(this))
                toolbarBinding.toolbarImage.let { imageView ->
                    ImageLoader.loadImage(imageView, toolbarItem.iconUrl)
                    binding.toolbarItemsContainer.addView(toolbarBinding.root)
                    imageView.setOnClickListener {
                        // A click opens the item's deeplink when it has one.
                        val deeplink = toolbarItem.deeplink
                        if (deeplink != null) {
                            DeeplinkHandler.openDeeplink(this@HomeActivity, deeplink, null)
                        }
                        if (deeplink?.screen != null && deeplink.screen == "SCREEN_MARKETING_COLLATERAL") {
                        }
                    }
                    maybeShowCoachMark(toolbarItem, imageView)
                }
            }
        }
    }

    /**
     * Calls the refresh method of every batches, chats and timetable page; other page types are
     * skipped and exceptions are logged.
     */
    fun refreshFragments() {
        try {
            for (i in 0 until getPagerAdapter().count) {
                when (val fragment = getPagerAdapter().getItem(i)) {
                    is BatchesFragment -> {
                        fragment.refreshBatches()
                    }
                    is ChatsListFragment -> {
                        fragment.refreshChats()
                    }
                    is TimetableFragment -> {
                        fragment.refreshTimetable()
                    }
                }
            }
        } catch (ex: Exception) {
            CollectionUtils.logException(ex)
        }
    }

    /**
     * A null data value does nothing. Otherwise, analytics data naming the feature is attached
     * before the dialog is built, and the achievement is then logged.
     */
    fun showShareDialog(data: AppSharingData?) {
        data?.apply {
            val analyticsEventData = AnalyticsEventData(feature, null)
            setAnalyticsEventData(analyticsEventData)
            val dialog = AppSharingDialog.newInstance(this@HomeActivity, this, this@HomeActivity)
            dialog.show()
            data.let { sharingData ->
                val featureName = sharingData.feature
                val achievedNumber = sharingData.template?.achievedNumber
                this@HomeActivity.trackShareAchievement(featureName, achievedNumber)
            }
        }
    }

    /**
     * A null feature or number leaves its key out of the event; the tutor id is added only for
     * tutors.
     */
    fun trackShareAchievement(featureName: String?, achievedNumber: String?) {
        try {
            val data = HashMap<String, Any>().apply {
                featureName?.let { put("feature_name", it) }
                achievedNumber?.let { put("achieved_number", it) }
                put("screen_name", "home")
                if (getViewModel().isTutor()) put("tutor_id", getViewModel().getDataManager().getTutorId())
            }
            Analytics.logEvent("shareability_achievement_app_launch", data, this@HomeActivity)
        } catch (e: Exception) {
            CollectionUtils.logException(e)
        }
    }

    fun trackTabCardClick(tabName: String?, position: Int) {
        try {
            val data = HashMap<String, Any>().apply {
                put("screen_name", "home")
                tabName?.let { put("tab_name", it) }
                put("position", position)
            }
            Analytics.logEvent("tab_card_click", data, this)
        } catch (e: Exception) {
            CollectionUtils.logException(e)
        }
    }

    // ---- members the home calls on itself ----
    private val pages by lazy { BatchDetailsPagerAdapter(supportFragmentManager) }

    /** The home's pages, one per server tab, in the tabs' order. */
    fun getPagerAdapter() = pages

    /** Reads what a notification asks for, wires the add button, then shows the tabs. */
    private fun initViews() {
        // Notification extras are read first because loadBottomTabs can build the tabs straight
        // away from the cache.
        handleNotificationIntent()
        binding.fabAdd.setOnClickListener { onAddClicked() }
        loadBottomTabs()
    }

    private fun showPermissionDialog() = showProgressDialog()

    /** The chats tab has been shown with the notification's message; it is not handed on again. */
    private fun openChats() {
        chatMessage = null
    }

    private fun onTabSwitched() = hideKeyboard()

    /** Asks the server for the home's extras again and reloads the tabs' data. */
    private fun refreshHome() {
        tutorHomeViewModel.fetchHomeData()
        refreshFragments()
    }

    private fun openSmsReminder() = startActivity(Intent(this, SmsRechargeActivity::class.java))

    private fun openFeesPaidOnline() = startActivity(Intent(this, PaymentsActivity::class.java))

    /** The position of the tab showing this screen, or null when no tab shows it. */
    private fun getIndexOfTab(screen: String, tabs: ArrayList<BottomTabs>) =
        tabs.indexOfFirst { it.screen == screen }.takeIf { it >= 0 }
}
