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
import infotab.InfoTabFragment
import empty.EmptyFragment
import co.valmera.app.databinding.ActivityParentHomeBinding
import utils.AppConstants
import common.CrashReporter
import mj.DeeplinkHandler
import mj.Logger
import org.json.JSONObject
import batchlist.BatchListFragment
import events.PlayerActionEvent
import viewmodel.ParentHomeViewModel
import profile.ProfileFragment
import batchestab.BatchesTabFragment
import analytics.Analytics
import cards.CardsFragment
import attendance.AttendanceFragment
import jc.ViewUtils
import adapters.BatchDetailsPagerAdapter
import reports.ReportsTutorFragment
import storeold.StoreOldFragment
import store.StoreFragment
import timetable.TimetableFragment

class ParentHomeActivity : BaseActivity(), BatchListFragment.Listener, TimetableFragment.Listener,
    ChatsListFragment.ChatTabListener, InfoTabFragment.Listener,
        BatchesTabFragment.Listener, ProfileFragment.Listener {
    lateinit var parentHomeViewModel: ParentHomeViewModel

    lateinit var binding: ActivityParentHomeBinding
    private var bottomTabs: ArrayList<BottomTabs>? = null
    private var batchCode : String? = null
    private var tabName : String? = null
    private var chatMessage : DbMessage? = null
    private var selectedTabPosition : Int = 0
    private fun openBatchDetails(){
        val batchCode=intent.getStringExtra("PARAM_BATCH_CODE")
        var tabName = intent.getStringExtra("PARAM_BATCH_TAB_NAME")
        val videoId=intent.getStringExtra("PARAM_VIDEO_ID")
        // A missing or empty tab name falls back to the overview tab. No deeplink is sent unless
        // the batch code is valid.
        if (tabName.isNullOrEmpty()) {
            tabName = "OVERVIEW"
        }
        if (ViewUtils.isValidString(batchCode)) {
            val deeplinkModel = DeeplinkModel()
            deeplinkModel.screen = "SCREEN_BATCH_DETAILS"
            deeplinkModel.paramOne = batchCode
            deeplinkModel.paramTwo = tabName
            deeplinkModel.paramThree = videoId
            DeeplinkHandler.handleDeeplink(this, deeplinkModel, null)
        }
    }

    override fun handleNotificationIntent() {
        try {
            intent?.also { nIntent ->
                tabName = nIntent.getStringExtra("PARAM_TAB_NAME")
                // an explicitly requested tab takes priority over the notification type
                if (ViewUtils.isValidString(tabName)) {
                    return
                }

                nIntent.getStringExtra("type").also { type ->
                    when (type) {
                        AppConstants.NotificationType.BATCH_ANNOUNCEMENT.value -> {
                            nIntent.getStringExtra("param_json_object")?.let {
                                // optString returns an empty string when the key is missing, so
                                // batchCode becomes blank rather than null.
                                batchCode = JSONObject(it).optString("batchCode")
                            }
                            tabName = "AnnouncementHistoryFragment"
                        }

                        AppConstants.NotificationType.OFFLINE_PAY.value -> {
                            // Unlike the other types this opens a screen right away and leaves
                            // tabName unchanged.
                            openOfflinePayments()
                        }

                        AppConstants.NotificationType.BATCH_ATTENDANCE.value, AppConstants.NotificationType.CLASS_FEEDBACK.value -> {
                            nIntent.getStringExtra("param_json_object")?.let {
                                batchCode = JSONObject(it).optString("batchCode")
                            }
                            tabName = AttendanceFragment.TAB_NAME
                        }

                        AppConstants.NotificationType.TEST_MARKS.value, AppConstants.NotificationType.BATCH_TEST.value -> {
                            nIntent.getStringExtra("param_json_object")?.let {
                                batchCode = JSONObject(it).optString("batchCode")
                            }
                            tabName = "BatchDetailsTestsFragment"
                        }

                        AppConstants.NotificationType.BATCH_TIMING.value -> {
                            nIntent.getStringExtra("param_json_object")?.let {
                                batchCode = JSONObject(it).optString("batchCode")
                            }
                            // This clears any tab from an earlier notification so that
                            // setupViewPager skips tab selection; only batchCode is kept.
                            tabName = null
                        }

                        AppConstants.NotificationType.NEW_MESSAGE.value -> {
                            chatMessage = nIntent.getParcelableExtra("param_message")
                            tabName = AppConstants.ScreenTab.CHATS.value
                        }

                        AppConstants.NotificationType.RESOURCE_ADDED.value -> {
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
     * A tab index of 0 opens batch details from the intent; any other value selects the home tab
     * instead.
     */
    private fun selectHomeOrBatchTab(currentItem: Int) {
        if (currentItem == 0) {
            openBatchDetails()
        } else {
            tabName = "SCREEN_HOME"
            selectTabFromIntent()
        }
    }

    private fun initViewModel() {
        // The ViewModel is obtained before injection; vmFactory must already be set when this
        // runs.
        parentHomeViewModel = ViewModelProvider(this, vmFactory).get(ParentHomeViewModel::class.java)
        getActivityComponent().inject(this)
    }


    private fun setupViewPager() {
        binding.viewPagerHome.addOnPageChangeListener(pageChangeListener)
        // A tab name from the intent or a notification selects that tab once the pager is ready.
        // The batch is fetched only when the intent also carries a non-blank batch code.
        if (tabName != null) {
            selectTabFromIntent()
            if(intent.hasExtra("PARAM_BATCH_CODE"))
            {
                val batchCode=intent.getStringExtra("PARAM_BATCH_CODE")
                if(ViewUtils.isValidString(batchCode)) {
                    parentHomeViewModel.fetchBatchByCode(batchCode)
                }
            }
        }
        binding.bottomView.setOnNavigationItemSelectedListener { menuItem ->
            val viewPager = binding.viewPagerHome
            val pagerAdapter = getPagerAdapter()

            // Menu item ids equal tab indexes, so itemId is used directly as an index into the tab
            // list to find the pager position.
            val currentItem = pagerAdapter.getPositionOf(getBottomTabsList()?.get(menuItem.itemId)?.name)

            viewPager.setCurrentItem(currentItem, true)

            // Here the tab is matched by title instead of by index, so two tabs with the same name
            // both resolve to the first one.
            val tab = getBottomTabsList()?.firstOrNull { it.name == menuItem.title }
            tab?.selectedImageUrl?.let { url ->
                loadTabIcon(url, menuItem.itemId)
            }
            if (getBottomTabsList()?.get(menuItem.itemId)?.screen == "SCREEN_STORE") {
                Analytics.logEvent("store_icon_click", HashMap<String, Any?>(), this)
            }
            true
        }

        // Page 0 is shown by default without firing onPageSelected, so only a restored non-zero
        // page needs this manual call to run its selection side effects.
        if (binding.viewPagerHome.currentItem > 0) {
            pageChangeListener.onPageSelected(binding.viewPagerHome.currentItem)
        }

        // This throws if the pager's current item is beyond the end of the tab list.
        getBottomTabsList()?.get(binding.viewPagerHome.currentItem)?.also { _ ->
            binding.bottomView.selectedItemId = binding.viewPagerHome.currentItem
        }
    }

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        @SuppressLint("RestrictedApi")
        override fun onPageSelected(position: Int) {

            // restore the unselected icon of the previously selected tab
            getBottomTabsList()?.let { loadTabIcon(it[selectedTabPosition].imageUrl, selectedTabPosition) }

            selectedTabPosition = position
            resetChildFragments()
            onPageChanged()

            val currentFragment = getPagerAdapter().getItem(position) as BaseFragment

            val isHomeFragment = currentFragment is CardsFragment

            // Only the cards home page keeps the shared player running; every other page pauses
            // it.
            if (!isHomeFragment) {
                (appContext?.applicationContext as? ValmeraApplication)?.getPlayerManager()
                    ?.dispatch(PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
            }

            setBadgeVisible(selectedTabPosition, false)

            if (currentFragment is ChatsListFragment) {
                currentFragment.attachTabListener()
                val map = HashMap<String, Any?>()
                map.put("screen_name", "home")
                Analytics.logEvent("chat_icon_click", map, this@ParentHomeActivity)
                notifyChatsTab()
            } else when {
                currentFragment is ReportsTutorFragment -> { binding.homeHeader.l() }
                isHomeFragment -> {
                    binding.homeHeader.l()
                }
                currentFragment is StoreFragment -> { binding.homeHeader.l() }
                currentFragment is ProfileFragment -> { binding.homeHeader.l() }
                currentFragment is StoreOldFragment -> { binding.homeHeader.l() }
            }

            // loadData runs only for a fragment that is attached and not yet loaded, so
            // reselecting a tab does not reload it.
            if (!currentFragment.isLoaded() && currentFragment.isAdded) {
                currentFragment.loadData()
            }
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    override fun onProfileFlagChanged(b: Boolean) {
        val currentFragment = getPagerAdapter().getItem(binding.viewPagerHome.currentItem) as BaseFragment
        if (currentFragment is ProfileFragment) {
            currentFragment.updateProfileFlag(b)
        }
    }

    override fun onNameChanged(name: String) {
        val currentFragment = getPagerAdapter().getItem(binding.viewPagerHome.currentItem) as BaseFragment
        if (currentFragment is ProfileFragment) {
            currentFragment.updateName(name)
        }
    }

    private fun setupTabs(
            tabs: ArrayList<BottomTabs>?,
            subscriptionData: FixedModel?
    ) {
        tabs ?: return
        setBottomTabsList(tabs)

        var tabsMenu = binding.bottomView.menu

        // A fragment the FragmentManager already holds, for example after recreation, is reused so
        // the pager does not show a detached duplicate. A new fragment is built only when none is
        // found.
        tabs.forEachIndexed { ind: Int, item: BottomTabs ->
            val fragment: Fragment = BatchDetailsPagerAdapter.findFragment(
                    supportFragmentManager,
                    binding.viewPagerHome.id,
                    getPagerAdapter().getPositionOf(item.name)
            ) ?: when (item.screen) {
                "SCREEN_BATCHES" -> {
                    BatchListFragment.newInstance(batchCode,tabName)
                }
                "SCREEN_PROFILE" -> {
                    ProfileFragment.newInstance(
                        getViewModel().getUser().id, ""
                    )
                }

                "SCREEN_TIMETABLE" -> {
                    TimetableFragment.newInstance()
                }

                "SCREEN_REPORTS_TUTOR" -> {
                    ReportsTutorFragment.newInstance()
                }

                "SCREEN_STORE_OLD" -> {
                    StoreOldFragment.newInstance("")
                }

                "SCREEN_CHATS" -> {
                    ChatsListFragment.newInstance(chatMessage)
                }

                "SCREEN_STORE" -> {
                    if (item.hasStoreCards) {
                        CardsFragment.newStoreInstance(item.query, null,
                            if (item.showSearchView) 1 else 0,
                            item.refTabCategoryId, false,
                            "SCREEN_STORE")
                    } else {
                        StoreFragment.newInstance(item.query, false)
                    }
                }

                "SCREEN_GROW" -> {
                    CardsFragment.newInstance(item.query, subscriptionData, false, item.screen)
                }

                "SCREEN_HOME" -> {
                    CardsFragment.newInstance(item.query, subscriptionData, false, item.screen)
                }

                else -> {
                    EmptyFragment()
                }
            }

            getPagerAdapter().addFragment(fragment, item.name)

            // The bottom navigation holds at most five items. Tabs past the fifth still get a
            // pager fragment but no menu entry, so their index has no menu item.
            if (tabsMenu.size() < 5) {
                tabsMenu.add(Menu.NONE, ind, Menu.NONE, item.name)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                // The first tab added is shown as selected, so it gets the selected icon and every
                // other tab gets the normal one.
                loadTabIcon(if (tabsMenu.size() == 1) item.selectedImageUrl else item.imageUrl, ind)

                // This always reads the first item view, so a NEW badge is attached to the first
                // tab whatever index is being added.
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

        binding.viewPagerHome.adapter = getPagerAdapter()
        // Every page is kept in memory, so switching tabs never destroys a fragment and loadData
        // runs at most once per fragment, guarded by isLoaded.
        binding.viewPagerHome.offscreenPageLimit = getPagerAdapter().count

        binding.tabLayout.setupWithViewPager(binding.viewPagerHome)

        setupViewPager()

        // The index is the pager's current item, which can be past the end of tabs if the pager
        // keeps a position from before the list shrank.
        when (tabs[binding.viewPagerHome.currentItem].screen) {
            "SCREEN_PROFILE" -> {
                binding.homeHeader.l()
            }
            "SCREEN_STORE_OLD" -> {
                binding.homeHeader.l()
            }
            "SCREEN_STORE" -> {
                binding.homeHeader.l()
            }
            "SCREEN_GROW" -> {
                binding.homeHeader.l()
            }
            "SCREEN_HOME" -> {
                binding.homeHeader.l()
            }
            else -> {

            }
        }

        try {
            (getPagerAdapter().getItem(binding.viewPagerHome.currentItem) as? BaseFragment)?.also { baseFragment ->
                if (baseFragment.isAdded) {
                    baseFragment.loadData()
                }
            }
        } catch (e: Exception) {
            CrashReporter.logException(e)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The order matters. The ViewModel must exist before initHome and the observers use
        // getViewModel, since it is a lateinit field.
        binding = ActivityParentHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViewModel()
        initHome()
        openMaterialIfRequested()
        observeViewModel()
    }

    private fun openMaterialIfRequested() {
        val screenName = intent.getStringExtra("PARAM_ACTIVITY_NAME")
        if (screenName?.equals("SCREEN_MATERIAL", ignoreCase = true) == true) {
            FreeResourcesActivity.start(this, intent.getStringExtra("PARAM_TAB_NAME"),intent.getStringExtra("PARAM_VIDEO_ID"))
        }
    }

    private fun observeViewModel() {
        getViewModel().getBottomTabsLiveData().observe(this, Observer {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    hideProgressDialog()
                    if (it.data!=null && it.data!!.data != null && it.data!!.data!!.tabs != null) {

                        // only the first five tabs fit in the bottom navigation
                        if (ViewUtils.isGreaterThan(it.data!!.data!!.tabs!!.size, 5)) {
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
                    // key is turned into an Int with toInt, which throws NumberFormatException on
                    // non-numeric text, and that exception is not caught here.
                    it.data?.also { key -> selectHomeOrBatchTab(key.toInt()) }
                }

                ResourceStatus.ERROR -> hideProgressDialog()
                else -> {}
            }
        })

        getViewModel().getOpenCategoryLiveData().observe(this, Observer {
            if (it == true) {
                openCategoryIfPending()
            }
        })

        getViewModel().getFeedbackLiveData().observe(this, {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    openFeedbackIfPending()
                }
                else -> {}
            }
        })
    }

    private fun openFeedbackIfPending() {
        val application = this.application as ValmeraApplication
        // The flag is cleared before the screen starts, so a second success event does not open it
        // again.
        if (application.isFeedbackPending) {
            val application = this.application as ValmeraApplication
            application.isFeedbackPending = false
            startActivity(Intent(appContext, FeedbackActivity::class.java))
        }
    }


    private fun openCategoryIfPending() {
        val application = this.application as ValmeraApplication
        // The flag is cleared before the activity starts so that repeated true emissions open the
        // category screen only once.
        if (application.isCategoryPending) {
            val application = this.application as ValmeraApplication
            application.isCategoryPending = false
            startActivity(Intent(appContext, CategoryActivity::class.java))
        }
    }

    override fun onFabClicked() {
        try {
            val fragment = getPagerAdapter().getItem(binding.viewPagerHome.currentItem)
            when (fragment) {
                is BatchListFragment -> {
                    showSnackbar(getString(R.string.label_warning_only_student_can_request_batch))
                }
                is ChatsListFragment -> {
                    fragment.reset()
                }
            }
        } catch (e: Exception) {
            CrashReporter.logException(e)
        }
    }

    override fun resetChildFragments() {
        // BatchListFragment is skipped. Chats reset their search and timetable fragments reset
        // their view on every page change.
        for (pos in 0 until getPagerAdapter().count) {
            val fragment = getPagerAdapter().getItem(pos)
            if (fragment !is BatchListFragment) {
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

    override fun onSocketEvent(gse: GlobalSocketEvent) {
        super.onSocketEvent(gse)
        if (gse.context.equals("chat", true) && gse.type.equals("message", true)) {
            val index = getBottomTabsList()?.let { getTabIndex("SCREEN_CHATS", it) }

            // No badge is shown when the chats tab is already selected or missing. An index past
            // the fifth tab has no menu item.
            if (ViewUtils.isValidInteger(index) && index != selectedTabPosition && index != null) {
                setBadgeVisible(index, true)
            }
        }
    }

    override fun onRefreshTabs() {
        getViewModel().fetchBottomTabs()
    }

    override fun onRetryClicked() {
        retryLoading()
    }

    private fun setBadgeVisible(position: Int, visible: Boolean) {
        // getItem throws IndexOutOfBoundsException, rather than returning null, when position is
        // at or past the menu size.
        binding.bottomView.menu.getItem(position)?.itemId?.also { id ->
            binding.bottomView.getOrCreateBadge(id).apply {
                isVisible = visible
                backgroundColor = Color.GREEN
            }
        }
    }

    private fun loadTabIcon(
        url: String?,
        pos: Int
    ) {
        // Icons are requested at 48 pixels. The callback looks the item up by id rather than by
        // index, because menu item ids are the tab indexes given in setupTabs.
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

    override fun isChatsTabVisible(): Boolean {
        val fragment = getPagerAdapter().getItem(binding.viewPagerHome.currentItem) as BaseFragment
        return fragment is ChatsListFragment
    }

    private fun selectTabFromIntent() {
        // The post defers selection until the pager has laid out with its adapter, so the chosen
        // menu item can take effect.
        binding.viewPagerHome.post {
            getBottomTabsList()?.takeIf { it.isNotEmpty() }?.also { _bottomTabs ->

                var targetPosition = _bottomTabs.indexOfFirst { it.screen?.equals(tabName, true) == true }

                // fall back to the old store tab when the new store tab is missing
                if (targetPosition == -1 && (tabName?.equals("SCREEN_STORE", true) == true)) {
                    // No break is used here, so if several tabs are old store tabs the last one is
                    // chosen.
                    _bottomTabs.forEachIndexed { position, tab ->
                        if (tab.screen?.equals("SCREEN_STORE_OLD", true) == true) {
                            targetPosition = position
                        }
                    }
                }

                if (targetPosition == -1) return@also

                // A matching tab at position 5 or higher has no menu item, so it cannot be
                // selected.
                if (targetPosition < binding.bottomView.menu.size()) {
                    binding.bottomView.selectedItemId = targetPosition
                }

            } ?: kotlin.run {
                CrashReporter.logException(java.lang.Exception("Error: Can't navigate to specific tab as tabs are empty"))
            }
        }
    }

    override fun setBottomTabsList(list: ArrayList<BottomTabs>?) {
        bottomTabs = list
    }

    override fun getBottomTabsList(): ArrayList<BottomTabs>? {
        return bottomTabs
    }

    override fun getHomeBinding(): ActivityParentHomeBinding? {
        return binding
    }

    override fun getViewModel(): ParentHomeViewModel {
        return parentHomeViewModel
    }

    private fun showHighlightBadge(tabsItem: BottomTabs) {
        val tabsList = getBottomTabsList() ?: return
        // indexOf uses BottomTabs equality; a tab that is not found gives -1, and getItem(-1)
        // throws.
        val positionOfHighlightedBadge = tabsList.indexOf(tabsItem)
        val itemId = binding.bottomView.menu.getItem(positionOfHighlightedBadge).itemId
        binding.bottomView.getOrCreateBadge(itemId).apply {
            isVisible = true
            backgroundColor = Color.GREEN
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        (appContext?.applicationContext as? ValmeraApplication)?.getPlayerManager()
            ?.dispatch(PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
    }

    /**
     * Playback pauses on pause and on destroy, and stops on stop. Onresume resumes it, so coming
     * back to the activity restarts the player.
     */
    override fun onPause() {
        super.onPause()
        (appContext?.applicationContext as? ValmeraApplication)?.getPlayerManager()
            ?.dispatch(PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
    }

    override fun onResume() {
        super.onResume()
        (appContext?.applicationContext as? ValmeraApplication)?.getPlayerManager()
            ?.dispatch(PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_RESUME, null))
    }

    override fun onStop() {
        super.onStop()
        (appContext?.applicationContext as? ValmeraApplication)?.getPlayerManager()
            ?.dispatch(PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_STOP, null))
    }

}
