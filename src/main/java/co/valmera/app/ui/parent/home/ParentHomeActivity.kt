/*
 * Runs the parent's home screen: a bottom navigation bar over a ViewPager whose pages are built
 * from tabs the server sends. onCreate reads any notification extras into batchCode, tabName and
 * chatMessage, then asks the view model for tabs. When the tabs LiveData succeeds, setupTabs
 * rebuilds the pager pages and menu items and calls setupViewPager to wire listeners and jump to a
 * requested tab. A tab's index in bottomTabs is also its menu item id, and its page is looked up
 * by tab name. Page changes swap tab icons, clear badges, pause the player away from GrowFragment
 * pages and load page data on first view.
 */
package co.valmera.app.ui.parent.home

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.ui.common.chatV2.FeedbackActivity
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting.PaymentsListingActivity
import co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import co.valmera.app.ui.base.BaseActivity
import d9.BaseFragment
import d9.ResourceStatus
import ec.InfoTabFragment
import placeholder.EmptyFragment
import co.valmera.app.databinding.ActivityParentHomeBinding
import utils.AppConstants
import mj.CollectionUtils
import mj.DeeplinkHandler
import mj.Logger
import org.json.JSONObject
import batches.BatchesFragment
import events.PlayerEvent
import viewmodel.ParentHomeViewModel
import profile.ProfileFragment
import bc.BatchesTabFragment
import analytics.Analytics
import grow.GrowFragment
import ff.AttendanceFragment
import jc.ViewUtils
import adapters.BatchDetailsPagerAdapter
import reports.ReportsFragment
import store.StoreTabFragment
import storelist.StoreListFragment
import timetable.TimetableFragment

/**
 * Serves as the listener for several child fragments, which call back into it. The mutable fields
 * below are shared between notification handling, tab building and page selection, so the order of
 * calls in onCreate and initHome matters.
 */
class ParentHomeActivity : BaseActivity(), BatchesFragment.BatchesListener, TimetableFragment.TimetableListener,
    ChatsListFragment.ChatTabListener, InfoTabFragment.InfoTabListener,
        BatchesTabFragment.BatchesTabListener, ProfileFragment.ProfileListener {
    /**
     * Assigned in initViewModel; getViewModel reads it, so initViewModel must run before initHome
     * and observeViewModel.
     */
    lateinit var parentHomeViewModel: ParentHomeViewModel

    /**
     * Inflated first in onCreate; every other method reaches views through it.
     */
    lateinit var binding: ActivityParentHomeBinding
    /**
     * Null until the first successful tabs response reaches setupTabs. Each tab's index here
     * equals its menu item id, which the navigation listener and setBadgeVisible rely on.
     */
    private var bottomTabs: ArrayList<BottomTabs>? = null
    /**
     * Filled from the notification's JSON payload and passed to BatchesFragment when that page is
     * created. optString leaves it as "" when the JSON has no batchCode key.
     */
    private var batchCode : String? = null
    /**
     * Holds either a screen key, which selectTabFromIntent compares case-insensitively against
     * BottomTabs.screen, or a page name handed to BatchesFragment, such as
     * "AnnouncementHistoryFragment" for a batch announcement.
     */
    private var tabName : String? = null
    /**
     * The message from a new-message notification, given to ChatsListFragment when that page is
     * created and cleared by notifyChatsTab once the chats page is shown.
     */
    private var chatMessage : DbMessage? = null
    /**
     * Starts at 0, matching setupTabs giving the first menu item its selected icon. onPageSelected
     * uses the old value to restore that tab's plain icon, and onSocketEvent uses it to skip a
     * badge on the chats tab while it is open.
     */
    private var selectedTabPosition : Int = 0
    /**
     * Builds a batch-details deeplink from the launch intent; a missing or empty tab name becomes
     * "OVERVIEW". For example, batch code "B12" with no tab name opens screen SCREEN_BATCH_DETAILS
     * with paramOne "B12" and paramTwo "OVERVIEW". Nothing opens when ViewUtils.isValid rejects
     * the batch code.
     */
    private fun openBatchDetails(){
        val batchCode=intent.getStringExtra("PARAM_BATCH_CODE")
        var tabName = intent.getStringExtra("PARAM_BATCH_TAB_NAME")
        val videoId=intent.getStringExtra("PARAM_VIDEO_ID")
        if (tabName.isNullOrEmpty()) {
            tabName = "OVERVIEW"
        }
        if (ViewUtils.isValid(batchCode)) {
            val deeplinkModel = DeeplinkModel()
            deeplinkModel.screen = "SCREEN_BATCH_DETAILS"
            deeplinkModel.paramOne = batchCode
            deeplinkModel.paramTwo = tabName
            deeplinkModel.paramThree = videoId
            DeeplinkHandler.openDeeplink(this, deeplinkModel, null)
        }
    }

    /**
     * Called from initHome before the tabs are fetched, so batchCode, tabName and chatMessage are
     * set before setupTabs creates the fragments. Any exception, such as a JSONException from a
     * malformed param_json_object, is logged and swallowed, and the fields keep whatever was set
     * before it.
     */
    fun handleNotificationIntent() {
        try {
            intent?.also { nIntent ->
                tabName = nIntent.getStringExtra("PARAM_TAB_NAME")
                // an explicitly requested tab takes priority over the notification type
                if (ViewUtils.isValid(tabName)) {
                    // A non-local return out of the inline also lambda, so the whole method ends
                    // and the notification type is not read.
                    return
                }

                nIntent.getStringExtra("type").also { type ->
                    when (type) {
                        AppConstants.NotificationType.BATCH_ANNOUNCEMENT.getValue() -> {
                            nIntent.getStringExtra("param_json_object")?.let {
                                batchCode = JSONObject(it).optString("batchCode")
                            }
                            tabName = "AnnouncementHistoryFragment"
                        }

                        // Opens the payments screen at once instead of choosing a tab, so tabName
                        // keeps the value read from PARAM_TAB_NAME.
                        AppConstants.NotificationType.OFFLINE_PAY.getValue() -> {
                            openOfflinePayments()
                        }

                        // Attendance and class-feedback notifications both lead to the attendance
                        // page of the batch.
                        AppConstants.NotificationType.BATCH_ATTENDANCE.getValue(), AppConstants.NotificationType.CLASS_FEEDBACK.getValue() -> {
                            nIntent.getStringExtra("param_json_object")?.let {
                                batchCode = JSONObject(it).optString("batchCode")
                            }
                            tabName = AttendanceFragment.TAB_NAME
                        }

                        AppConstants.NotificationType.TEST_MARKS.getValue(), AppConstants.NotificationType.BATCH_TEST.getValue() -> {
                            nIntent.getStringExtra("param_json_object")?.let {
                                batchCode = JSONObject(it).optString("batchCode")
                            }
                            tabName = "BatchDetailsTestsFragment"
                        }

                        // Sets batchCode but clears tabName, so setupViewPager does not select a
                        // tab and BatchesFragment is created with a null page name.
                        AppConstants.NotificationType.BATCH_TIMING.getValue() -> {
                            nIntent.getStringExtra("param_json_object")?.let {
                                batchCode = JSONObject(it).optString("batchCode")
                            }
                            tabName = null
                        }

                        // The parcelled message reaches the chats page through chatMessage when
                        // setupTabs builds it.
                        AppConstants.MessageNotificationType.NEW_MESSAGE.getValue() -> {
                            chatMessage = nIntent.getParcelableExtra("param_message")
                            tabName = AppConstants.ChatTabType.CHATS.getValue()
                        }

                        AppConstants.NotificationType.RESOURCE_ADDED.getValue() -> {
                            nIntent.getStringExtra("param_json_object")?.let {
                                batchCode = JSONObject(it).optString("batchCode")
                            }
                            tabName = "ResourcesFragment"
                        }
                        else -> {}
                    }
                }
            }
        } catch (e: Exception) {
            Logger.log(this::class.java.simpleName, "Handle notification ERROR : ")
            e.printStackTrace()
        }
    }

    /**
     * Driven by the tab-index LiveData. Key 0 opens batch details from the intent; any other
     * value, such as 3, sets tabName to "SCREEN_HOME" and selects that tab, overwriting any tab
     * name from a notification.
     */
    private fun selectHomeOrBatchTab(currentItem: Int) {
        if (currentItem == 0) {
            openBatchDetails()
        } else {
            tabName = "SCREEN_HOME"
            selectTabFromIntent()
        }
    }

    /**
     * The view model comes from vmFactory supplied by BaseActivity; the component then injects
     * into this activity.
     */
    private fun initViewModel() {
        parentHomeViewModel = ViewModelProvider(this, vmFactory).get(ParentHomeViewModel::class.java)
        getAppComponent().inject(this)
    }


    /**
     * Runs at the end of each setupTabs, after the pager adapter is set, because it reads
     * currentItem and the menu. With a tabName from the intent it selects that tab and, when a
     * valid PARAM_BATCH_CODE extra is present, asks the view model for that batch.
     */
    private fun setupViewPager() {
        binding.viewPagerHome.addOnPageChangeListener(pageChangeListener)
        if (tabName != null) {
            selectTabFromIntent()
            if(intent.hasExtra("PARAM_BATCH_CODE"))
            {
                val batchCode=intent.getStringExtra("PARAM_BATCH_CODE")
                if(ViewUtils.isValid(batchCode)) {
                    parentHomeViewModel.fetchBatchByCode(batchCode)
                }
            }
        }
        // A menu item's id is its index in bottomTabs, so the id gives the tab. The pager page is
        // then found by the tab's name. Returning true keeps the item selected.
        binding.bottomView.setOnNavigationItemSelectedListener { menuItem ->
            val viewPager = binding.viewPagerHome
            val pagerAdapter = getPagerAdapter()

            val currentItem = pagerAdapter.getFragmentPosition(getBottomTabsList()?.get(menuItem.itemId)?.name)

            viewPager.setCurrentItem(currentItem, true)

            // The selected icon is found by matching the item's title to a tab name; the previous
            // tab's plain icon is restored in onPageSelected.
            val tab = getBottomTabsList()?.firstOrNull { it.name == menuItem.title }
            tab?.selectedImageUrl?.let { url ->
                loadTabIcon(url, menuItem.itemId)
            }
            if (getBottomTabsList()?.get(menuItem.itemId)?.screen == "SCREEN_STORE") {
                Analytics.logEvent("store_icon_click", HashMap<String, Any?>(), this)
            }
            true
        }

        // Adding a page listener does not report the page already showing. Page 0's state is
        // prepared by setupTabs, so only a later current page needs onPageSelected called by hand.
        if (binding.viewPagerHome.currentItem > 0) {
            pageChangeListener.onPageSelected(binding.viewPagerHome.currentItem)
        }

        // Keeps the bottom bar in step with the pager; this relies on item id equalling the page
        // index and only runs when a tab exists at that index.
        getBottomTabsList()?.get(binding.viewPagerHome.currentItem)?.also { _ ->
            binding.bottomView.selectedItemId = binding.viewPagerHome.currentItem
        }
    }

    /**
     * Only onPageSelected does work; scroll callbacks are left empty.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        @SuppressLint("RestrictedApi")
        override fun onPageSelected(position: Int) {

            // restore the unselected icon of the previously selected tab
            getBottomTabsList()?.let { loadTabIcon(it[selectedTabPosition].imageUrl, selectedTabPosition) }

            // Must come after restoring the previous icon, which reads the old position; updating
            // first would reset the new tab's icon to its unselected image.
            selectedTabPosition = position
            resetChildFragments()
            onPageChanged()

            // Every page must extend BaseFragment, or this cast throws.
            val currentFragment = getPagerAdapter().getItem(position) as BaseFragment

            // GrowFragment backs SCREEN_GROW, SCREEN_HOME and store tabs with cards; on any other
            // page the player is paused.
            val isHomeFragment = currentFragment is GrowFragment

            if (!isHomeFragment) {
                (getAppContext()?.applicationContext as? ValmeraApplication)?.getPlayerManager()
                    ?.sendEvent(PlayerEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
            }

            // Clears a badge on the page just opened, such as the chats badge raised by
            // onSocketEvent.
            setBadgeVisible(selectedTabPosition, false)

            // Opening chats attaches the tab listener, logs the click and drops the pending
            // notification message.
            if (currentFragment is ChatsListFragment) {
                currentFragment.attachTabListener()
                val map = HashMap<String, Any?>()
                map.put("screen_name", "home")
                Analytics.logEvent("chat_icon_click", map, this@ParentHomeActivity)
                notifyChatsTab()
            } else when {
                // These pages hide the header; no branch here shows it again.
                currentFragment is ReportsFragment -> { binding.homeHeader.hide() }
                isHomeFragment -> {
                    binding.homeHeader.hide()
                }
                currentFragment is StoreListFragment -> { binding.homeHeader.hide() }
                currentFragment is ProfileFragment -> { binding.homeHeader.hide() }
                currentFragment is StoreTabFragment -> { binding.homeHeader.hide() }
            }

            // Data loads once per page, on first view, and only while the fragment is attached to
            // the activity.
            if (!currentFragment.isDataLoaded() && currentFragment.isAdded) {
                currentFragment.loadData()
            }
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    /**
     * Forwarded only when the profile page is the current one; otherwise the call is ignored.
     */
    override fun onFeatureToggled(b: Boolean) {
        val currentFragment = getPagerAdapter().getItem(binding.viewPagerHome.currentItem) as BaseFragment
        if (currentFragment is ProfileFragment) {
            currentFragment.updateFeatureStatus(b)
        }
    }

    /**
     * Same rule as onFeatureToggled: only a showing ProfileFragment gets the new name.
     */
    override fun onNameChanged(name: String) {
        val currentFragment = getPagerAdapter().getItem(binding.viewPagerHome.currentItem) as BaseFragment
        if (currentFragment is ProfileFragment) {
            currentFragment.updateTabName(name)
        }
    }

    /**
     * Rebuilds all pages and menu items from scratch on every call, including repeated calls from
     * onRefreshTabs. A null list returns before anything is changed.
     */
    private fun setupTabs(
            tabs: ArrayList<BottomTabs>?,
            subscriptionData: FixedModel?
    ) {
        tabs ?: return
        setBottomTabsList(tabs)

        var tabsMenu = binding.bottomView.menu
        // Tabs fetched again (onRefreshTabs) replace the pages and menu items already set up.
        getPagerAdapter().clear()
        tabsMenu.clear()

        // A fragment that BatchDetailsPagerAdapter.findFragment returns for this container and
        // position is reused; only when it returns null is a new page created from the tab's
        // screen key.
        tabs.forEachIndexed { ind: Int, item: BottomTabs ->
            val fragment: Fragment = BatchDetailsPagerAdapter.findFragment(
                    supportFragmentManager,
                    binding.viewPagerHome.id,
                    getPagerAdapter().getFragmentPosition(item.name)
            ) ?: when (item.screen) {
                "SCREEN_BATCHES" -> {
                    // The batches page receives the batch and page chosen by a notification.
                    BatchesFragment.newInstance(batchCode,tabName)
                }
                "SCREEN_PROFILE" -> {
                    ProfileFragment.newInstance(
                        getViewModel().getUserModel().id, ""
                    )
                }

                "SCREEN_TIMETABLE" -> {
                    TimetableFragment.newInstance()
                }

                "SCREEN_REPORTS_TUTOR" -> {
                    ReportsFragment.newInstance()
                }

                "SCREEN_STORE_OLD" -> {
                    StoreTabFragment.newInstance("")
                }

                "SCREEN_CHATS" -> {
                    ChatsListFragment.newInstance(chatMessage)
                }

                "SCREEN_STORE" -> {
                    // With store cards the store uses GrowFragment, passing 1 to show the search
                    // view and 0 to hide it; otherwise a plain store list is used.
                    if (item.hasStoreCards) {
                        GrowFragment.newStoreInstance(item.query, null,
                            if (item.showSearchView) 1 else 0,
                            item.refTabCategoryId, false,
                            "SCREEN_STORE")
                    } else {
                        StoreListFragment.newInstance(item.query, null, false)
                    }
                }

                "SCREEN_GROW" -> {
                    GrowFragment.newInstance(item.query, subscriptionData, false, item.screen)
                }

                "SCREEN_HOME" -> {
                    GrowFragment.newInstance(item.query, subscriptionData, false, item.screen)
                }

                else -> {
                    // Unknown screen keys still get a page, so page positions stay aligned with
                    // tab indices.
                    EmptyFragment()
                }
            }

            getPagerAdapter().addFragment(fragment, item.name)

            // Menu items stop at five, while every tab still gets a page; observeViewModel already
            // trims the list to five.
            if (tabsMenu.size() < 5) {
                // The item id is the tab's index, which ties menu items to bottomTabs entries and
                // pager positions.
                tabsMenu.add(Menu.NONE, ind, Menu.NONE, item.name)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                // The size check runs after the add, so the first tab gets its selected icon and
                // the rest their plain ones. With three tabs, item 0 loads selectedImageUrl and
                // items 1 and 2 load imageUrl.
                loadTabIcon(if (tabsMenu.size() == 1) item.selectedImageUrl else item.imageUrl, ind)

                val itemView = binding.bottomView.getChildAt(0) as BottomNavigationMenuView
                val navView = itemView.getChildAt(0) as BottomNavigationItemView

                // show 'NEW' badge if tab is new
                if (item.isNew == AppConstants.FlagValue.YES.value) {
                    val badge = LayoutInflater.from(this).inflate(R.layout.view_new_badge, itemView, false)
                    navView.addView(badge)
                }

                // show badge visible state
                if (ViewUtils.isTrue(item.isHighlighted)) {
                    showHighlightBadge(item)
                }
            }
        }

        // The adapter is set only after all pages are added, so the pager sees the full list.
        binding.viewPagerHome.adapter = getPagerAdapter()
        // A limit equal to the page count keeps every page alive, so loaded data survives
        // switching tabs.
        binding.viewPagerHome.offscreenPageLimit = getPagerAdapter().count

        binding.tabLayout.setupWithViewPager(binding.viewPagerHome)

        // Must follow the adapter assignment, since it reads currentItem and the menu.
        setupViewPager()

        // Indexes tabs by the current page, so it expects at least one tab.
        when (tabs[binding.viewPagerHome.currentItem].screen) {
            "SCREEN_PROFILE" -> {
                binding.homeHeader.hide()
            }
            "SCREEN_STORE_OLD" -> {
                binding.homeHeader.hide()
            }
            "SCREEN_STORE" -> {
                binding.homeHeader.hide()
            }
            "SCREEN_GROW" -> {
                binding.homeHeader.hide()
            }
            "SCREEN_HOME" -> {
                binding.homeHeader.hide()
            }
            else -> {

            }
        }

        // The first page never goes through onPageSelected, so its data is loaded here; failures
        // are logged, not thrown.
        try {
            (getPagerAdapter().getItem(binding.viewPagerHome.currentItem) as? BaseFragment)?.also { baseFragment ->
                if (baseFragment.isAdded) {
                    baseFragment.loadData()
                }
            }
        } catch (e: Exception) {
            CollectionUtils.logException(e)
        }
    }

    /**
     * Order matters: binding before initHome, which uses views; view model before initHome and
     * observeViewModel. Observers attach after the fetch calls; LiveData still delivers a value
     * already set to a new observer once it becomes active.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = ActivityParentHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViewModel()
        initHome()
        openMaterialIfRequested()
        observeViewModel()
    }

    /**
     * Launching with activity name "SCREEN_MATERIAL", matched case-insensitively, also opens the
     * free resources screen, passing the tab name and video id extras.
     */
    private fun openMaterialIfRequested() {
        val screenName = intent.getStringExtra("PARAM_ACTIVITY_NAME")
        if (screenName?.equals("SCREEN_MATERIAL", ignoreCase = true) == true) {
            FreeResourcesActivity.start(this, intent.getStringExtra("PARAM_TAB_NAME"),intent.getStringExtra("PARAM_VIDEO_ID"))
        }
    }

    /**
     * Every observer is tied to this activity's lifecycle. Loading shows the progress dialog;
     * success or error hides it.
     */
    private fun observeViewModel() {
        getViewModel().getBottomTabsLiveData().observe(this, Observer {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    hideProgressDialog()
                    // Tabs are set up only when the response, its data and its tab list are all
                    // present; otherwise the screen stays as it is.
                    if (it.data!=null && it.data!!.data != null && it.data!!.data!!.tabs != null) {

                        // only the first five tabs fit in the bottom navigation
                        if (CollectionUtils.isGreaterThan(it.data!!.data!!.tabs!!.size, 5)) {
                            // For example, seven tabs become a copy of tabs 0 to 4; the
                            // subscription data goes to the Grow and Home pages.
                            val list: ArrayList<BottomTabs> = ArrayList(it.data!!.data!!.tabs!!.subList(0,5))
                            setupTabs(list, it.data!!.data?.subscription)
                        } else {
                            setupTabs(it.data!!.data!!.tabs, it.data!!.data?.subscription)
                        }
                    }
                }
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }
                ResourceStatus.ERROR -> hideProgressDialog()
                else -> {}
            }
        })

        getViewModel().getTabIndexLiveData().observe(this, Observer {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }

                ResourceStatus.SUCCESS -> {
                    hideProgressDialog()
                    // The key string becomes an Int, so a non-numeric key throws
                    // NumberFormatException.
                    it.data?.also { key -> selectHomeOrBatchTab(key.toInt()) }
                }

                ResourceStatus.ERROR -> hideProgressDialog()
                else -> {}
            }
        })

        // A true value opens category selection only while the application still has it pending.
        getViewModel().getOpenCategoryLiveData().observe(this, Observer {
            if (it == true) {
                openCategoryIfPending()
            }
        })

        // Any status other than success is ignored.
        getViewModel().getFeedbackLiveData().observe(this, {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    openFeedbackIfPending()
                }
                else -> {}
            }
        })
    }

    /**
     * The application-wide flag is cleared before starting FeedbackActivity, so feedback opens
     * once, however many success values arrive.
     */
    private fun openFeedbackIfPending() {
        val application = this.application as ValmeraApplication
        if (application.isFeedbackPending) {
            val application = this.application as ValmeraApplication
            application.isFeedbackPending = false
            startActivity(Intent(getAppContext(), FeedbackActivity::class.java))
        }
    }


    /**
     * Same once-only pattern as openFeedbackIfPending, using the category-selection flag.
     */
    private fun openCategoryIfPending() {
        val application = this.application as ValmeraApplication
        if (application.isCategorySelectionPending) {
            val application = this.application as ValmeraApplication
            application.isCategorySelectionPending = false
            startActivity(Intent(getAppContext(), CategoryActivity::class.java))
        }
    }

    /**
     * Wired to the header click in initHome. On the batches page it shows a warning, on chats it
     * resets the list, and other pages do nothing; exceptions are logged.
     */
    fun onFabClicked() {
        try {
            val fragment = getPagerAdapter().getItem(binding.viewPagerHome.currentItem)
            when (fragment) {
                is BatchesFragment -> {
                    showSnackbar(getString(R.string.label_warning_only_student_can_request_batch))
                }
                is ChatsListFragment -> {
                    fragment.reset()
                }
            }
        } catch (e: Exception) {
            CollectionUtils.logException(e)
        }
    }

    /**
     * Called from onPageSelected, so it runs on every page change across all pages, not only the
     * current one.
     */
    fun resetChildFragments() {
        // BatchesFragment is skipped. Chats reset their search and timetable fragments reset
        // their view on every page change.
        for (pos in 0 until getPagerAdapter().count) {
            val fragment = getPagerAdapter().getItem(pos)
            if (fragment !is BatchesFragment) {
                if (fragment is ChatsListFragment) {
                    fragment.resetSearch()
                    continue
                }
                if(fragment is TimetableFragment)
                {
                    fragment.resetView()
                }
            }
        }
    }

    /**
     * A chat message raises a badge on the chats tab unless that tab is the one showing.
     */
    override fun onSocketEvent(gse: GlobalSocketEvent) {
        super.onSocketEvent(gse)
        if (gse.context.equals("chat", true) && gse.type.equals("message", true)) {
            // Null when no tabs are loaded or none shows SCREEN_CHATS.
            val index = getBottomTabsList()?.let { getTabIndex("SCREEN_CHATS", it) }

            if (CollectionUtils.isSet(index) && index != selectedTabPosition && index != null) {
                setBadgeVisible(index, true)
            }
        }
    }

    /**
     * A new successful response runs setupTabs again, replacing pages and menu items.
     */
    fun onRefreshTabs() {
        getViewModel().fetchBottomTabs()
    }

    fun onRetryClicked() {
        retryLoading()
    }

    /**
     * Finds the menu item at this position and shows or hides its badge; position must be below
     * the menu's item count.
     */
    private fun setBadgeVisible(position: Int, visible: Boolean) {
        binding.bottomView.menu.getItem(position)?.itemId?.also { id ->
            binding.bottomView.getOrCreateBadge(id).apply {
                isVisible = visible
                backgroundColor = Color.GREEN
            }
        }
    }

    /**
     * Loads the image as a bitmap sized 48 and sets it as the icon of the menu item whose id is
     * pos. If no such item exists when the load ends, nothing changes. On failure it tries the
     * same URL once more over http, with no further fallback.
     */
    private fun loadTabIcon(
        url: String?,
        pos: Int
    ) {
        Glide.with(baseContext)
            .setDefaultRequestOptions(RequestOptions().override(48))
            .asBitmap()
            .load(url)
            .into(object : SimpleTarget<Bitmap>() {

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    binding.bottomView.menu.findItem(pos)?.apply {
                        icon = BitmapDrawable(resources, resource)
                    }
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    // retry over plain http when the https load fails
                    Glide.with(baseContext).asBitmap().load(url?.replace("https://","http://"))
                        .into(object : SimpleTarget<Bitmap>() {
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                            ) {
                                binding.bottomView.menu.findItem(pos)?.apply {
                                    icon = BitmapDrawable(resources, resource)
                                }
                            }
                        })
                }
            })
    }

    /**
     * Reports whether the page now showing is the chats list.
     */
    override fun isChatTabSelected(): Boolean {
        val fragment = getPagerAdapter().getItem(binding.viewPagerHome.currentItem) as BaseFragment
        return fragment is ChatsListFragment
    }

    /**
     * Posted to the pager so it runs after pending layout work. It picks the first tab whose
     * screen equals tabName, ignoring case.
     */
    private fun selectTabFromIntent() {
        binding.viewPagerHome.post {
            getBottomTabsList()?.takeIf { it.isNotEmpty() }?.also { _bottomTabs ->

                var targetPosition = _bottomTabs.indexOfFirst { it.screen?.equals(tabName, true) == true }

                // fall back to the old store tab when the new store tab is missing
                if (targetPosition == -1 && (tabName?.equals("SCREEN_STORE", true) == true)) {
                    _bottomTabs.forEachIndexed { position, tab ->
                        if (tab.screen?.equals("SCREEN_STORE_OLD", true) == true) {
                            targetPosition = position
                        }
                    }
                }

                // No matching tab leaves the current selection unchanged.
                if (targetPosition == -1) return@also

                // Pages past the fifth have no menu item. For example, target 6 with five items
                // selects nothing.
                if (targetPosition < binding.bottomView.menu.size()) {
                    binding.bottomView.selectedItemId = targetPosition
                }

            } ?: kotlin.run {
                // Reached when tabs are null or empty; the failure is logged instead of thrown.
                CollectionUtils.logException(java.lang.Exception("Error: Can't navigate to specific tab as tabs are empty"))
            }
        }
    }

    fun setBottomTabsList(list: ArrayList<BottomTabs>?) {
        bottomTabs = list
    }

    fun getBottomTabsList(): ArrayList<BottomTabs>? {
        return bottomTabs
    }

    fun getHomeBinding(): ActivityParentHomeBinding? {
        return binding
    }

    fun getViewModel(): ParentHomeViewModel {
        return parentHomeViewModel
    }

    /**
     * Finds the tab's position with indexOf and shows a badge on that menu item.
     */
    private fun showHighlightBadge(tabsItem: BottomTabs) {
        val tabsList = getBottomTabsList() ?: return
        val positionOfHighlightedBadge = tabsList.indexOf(tabsItem)
        val itemId = binding.bottomView.menu.getItem(positionOfHighlightedBadge).itemId
        binding.bottomView.getOrCreateBadge(itemId).apply {
            isVisible = true
            backgroundColor = Color.GREEN
        }
    }

    /**
     * The player pauses when the activity is destroyed, as it does on pause.
     */
    override fun onDestroy() {
        super.onDestroy()
        (getAppContext()?.applicationContext as? ValmeraApplication)?.getPlayerManager()
            ?.sendEvent(PlayerEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
    }

    override fun onPause() {
        super.onPause()
        (getAppContext()?.applicationContext as? ValmeraApplication)?.getPlayerManager()
            ?.sendEvent(PlayerEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
    }

    /**
     * Coming back to the foreground resumes the player, which onPause and onStop had paused or
     * stopped.
     */
    override fun onResume() {
        super.onResume()
        (getAppContext()?.applicationContext as? ValmeraApplication)?.getPlayerManager()
            ?.sendEvent(PlayerEvent(AppConstants.PlayerAction.PLAYER_ACTION_RESUME, null))
    }

    /**
     * Leaving the screen entirely sends a stop, not a pause.
     */
    override fun onStop() {
        super.onStop()
        (getAppContext()?.applicationContext as? ValmeraApplication)?.getPlayerManager()
            ?.sendEvent(PlayerEvent(AppConstants.PlayerAction.PLAYER_ACTION_STOP, null))
    }


    // ---- members the home calls on itself ----
    private val pages by lazy { BatchDetailsPagerAdapter(supportFragmentManager) }

    /** The home's pages, one per server tab, in the tabs' order. */
    fun getPagerAdapter() = pages

    /** Reads what a notification asks for, wires the header button, then asks for the tabs. */
    private fun initHome() {
        // Runs first so batchCode, tabName and chatMessage are set before the tab response builds
        // fragments.
        handleNotificationIntent()
        binding.homeHeader.setOnClickListener { onFabClicked() }
        // The result reaches setupTabs through the bottom tabs observer.
        getViewModel().fetchBottomTabs()
        getViewModel().fetchHomeData()
    }

    /**
     * Runs on every page change, from onPageSelected.
     */
    private fun onPageChanged() = hideKeyboard()

    /** The chats tab has been shown with the notification's message; it is not handed on again. */
    private fun notifyChatsTab() {
        // Cleared so a rebuilt chats page does not receive the same message again.
        chatMessage = null
    }

    /**
     * Same request as onRefreshTabs; success rebuilds the tabs.
     */
    private fun retryLoading() = getViewModel().fetchBottomTabs()

    private fun hideProgressDialog() = dismissProgressDialog()

    /** The position of the tab showing this screen, or null when no tab shows it. */
    private fun getTabIndex(screen: String, tabs: ArrayList<BottomTabs>) =
        tabs.indexOfFirst { it.screen == screen }.takeIf { it >= 0 }

    /** The child's payments with instalments due. */
    private fun openOfflinePayments() {
        // Started straight from handleNotificationIntent, before the tabs have loaded, for the
        // signed-in user's id.
        startActivity(PaymentsListingActivity.createIntent(this, 0, getString(R.string.payments), "due",
            getViewModel().getUserModel().id, null))
    }
}
