/*
 * Shows one user's profile: a collapsing header with picture and name above a pager of tabs built
 * from the tab list the presenter returns. onCreate reads the user id and an optional starting
 * tab, either from a view intent's path or from extras, then wires the header collapse listener,
 * creates the pager adapter and asks the presenter for tabs. onTabsLoaded fills the header, builds
 * one fragment per tab, picks the starting page and triggers the first data load. Bottom sheet
 * choices call the presenter or helper utilities for the photo, SMS, email, calls, active status
 * and removal, and a changed image is returned as the activity result on back.
 */
package co.valmera.app.ui.common.userprofile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import bc.BatchesTabFragment
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.model.studentprofile.TabsResponseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.utils.picker.PickerUtil
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import cc.CoursesTabFragment
import analytics.Analytics
import d9.BaseFragment
import ec.InfoTabFragment
import fc.PaymentsTabFragment
import hc.PerformanceTabFragment
import java.io.File
import java.util.ArrayList
import java.util.Locale
import javax.inject.Inject
import jc.ViewUtils
import k9.BottomSheetHelper
import k9.BottomSheetListener
import adapters.BatchDetailsPagerAdapter
import co.valmera.app.databinding.ActivityUserProfileBinding
import dialogs.AlertDialog2
import utils.AppConstants
import mj.CollectionUtils
import mj.FileUploader
import mj.FileUtils
import utils.ImageLoader
import mj.StringUtils2
import common.PermissionHelper
import yb.ProfilePresenter
import yb.ProfileView
import zb.AssignmentsTabFragment
import nc.UploadCallback

/**
 * Serves as the presenter's view and also receives view clicks, bottom sheet picks and callbacks
 * from the info and batches tab fragments.
 */
class UserProfileActivity : BaseActivity(), ProfileView, View.OnClickListener,
    BottomSheetListener, InfoTabFragment.InfoTabListener, BatchesTabFragment.BatchesTabListener {

    /**
     * Created on first use, which is only the storage permission check for picking a photo on SDK
     * 29 or lower.
     */
    private val permissionHelper by lazy {
        PermissionHelper(this)
    }

    companion object {
        /**
         * The id is passed as a string; onCreate parses it with toIntOrNull and falls back to the
         * logged-in user's id when it is missing or not numeric.
         */
        fun createIntent(context: Context, userID: String) =
            Intent(context, UserProfileActivity::class.java).putExtra("EXTRA_USER_ID", userID)
    }

    /**
     * Created at the end of onCreate and used to post upload-failure UI work; onDestroy drops
     * anything still queued.
     */
    private var handler: Handler? = null
    /**
     * Set once an image is uploaded or removed, so that back returns RESULT_OK with the current
     * image URL.
     */
    private var imageUpdated = false
    /**
     * Comes from the loaded metadata and decides whether the edit-picture button can be shown,
     * both in updateUserType and while the header collapses.
     */
    private var hasEditPermission = false
    /**
     * Gates both the options menu and the chat button.
     */
    private var canShowMenu = false
    /**
     * True only while the current page is a batches tab the user may manage; setLoadingState reads
     * it to decide whether to show the button again.
     */
    private var fabEnabled = false
    private var userRole: AppConstants.UserType2? = null
    private var tabs: ArrayList<Tab>? = null
    private var selectedTab: Tab? = null
    private var bottomSheetHelper: BottomSheetHelper? = null
    private var metaData: MetaData? = null
    private var loading = false
    /**
     * Starts at 1, so a first collapse callback with fraction 1 is skipped and any other value
     * lays out the header.
     */
    private var lastScrollFraction = 1f
    /**
     * Set in onCreate before any bottom sheet or permission callback can launch the picker.
     */
    private lateinit var pickerUtil: PickerUtil

    /**
     * Keeps the new status in the metadata so the next toggle sends the current value; does
     * nothing before metadata is loaded.
     */
    override fun setActive(active: Int) {
        metaData?.isActive = active
    }

    override fun onTabsLoaded(response: TabsResponseModel.TabsResponse?) {
        // Edit permission and user type are applied before the null check, so a null response
        // leaves the permission false and passes type -1, which updateUserType ignores.
        hasEditPermission = ViewUtils.toBoolean(response?.metaData?.hasProfileEditingPermission)
        val type = response?.metaData?.type ?: -1
        updateUserType(type)
        if (response != null) {
            tabs = response.tabs
            metaData = response.metaData
            supportActionBar?.setDisplayShowTitleEnabled(false)
            // In restricted mode the name is left out of the header and only the INFO tab is kept
            // by the filter below.
            if (!ViewUtils.toBoolean(ValmeraApplication.restrictedMode)) {
                binding.userName.text = response.metaData.name
            }
            ImageLoader.loadImageWithInitials(
                binding.profilePicture,
                response.metaData.imageUrl,
                response.metaData.name
            )
            response.tabs
                .filter {
                    if (ViewUtils.toBoolean(ValmeraApplication.restrictedMode)) {
                        it.tabName == AppConstants.TabType.INFO.value
                    } else true

                }.forEach {
                    // Reuse a fragment the fragment manager already holds for this tab, if any, found
                    // by the position the tab takes in the pager
                    val fragment = when (it.tabName) {
                        AppConstants.TabType.INFO.value -> {
                            (pagerAdapter?.let { adapter -> BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPagerProfileTabs.id, adapter.getFragmentPosition(it.tabNameToShow?.lowercase(Locale.getDefault()))) } as? InfoTabFragment) ?: InfoTabFragment.newInstance(response.metaData, it)
                        }

                        AppConstants.TabType.BATCHES.value -> {
                            (pagerAdapter?.let { adapter -> BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPagerProfileTabs.id, adapter.getFragmentPosition(it.tabNameToShow?.lowercase(Locale.getDefault()))) } as? BatchesTabFragment) ?: BatchesTabFragment.newInstance(response.metaData, it, openedBatchCode)
                        }

                        AppConstants.TabType.COURSES.value -> {
                            (pagerAdapter?.let { adapter -> BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPagerProfileTabs.id, adapter.getFragmentPosition(it.tabNameToShow?.lowercase(Locale.getDefault()))) } as? CoursesTabFragment) ?: CoursesTabFragment.newInstance(response.metaData, it)
                        }

                        AppConstants.TabType.PERFORMANCE.value -> {
                            (pagerAdapter?.let { adapter -> BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPagerProfileTabs.id, adapter.getFragmentPosition(it.tabNameToShow?.lowercase(Locale.getDefault()))) } as? PerformanceTabFragment) ?: PerformanceTabFragment.newInstance(response.metaData, it)
                        }

                        AppConstants.TabType.PAYMENTS.value -> {
                            (pagerAdapter?.let { adapter -> BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPagerProfileTabs.id, adapter.getFragmentPosition(it.tabNameToShow?.lowercase(Locale.getDefault()))) } as? PaymentsTabFragment) ?: PaymentsTabFragment.newInstance(response.metaData, it)
                        }

                        AppConstants.TabType.ASSIGNMENTS.value -> {
                            (pagerAdapter?.let { adapter -> BatchDetailsPagerAdapter.findFragment(supportFragmentManager, binding.viewPagerProfileTabs.id, adapter.getFragmentPosition(it.tabNameToShow?.lowercase(Locale.getDefault()))) } as? AssignmentsTabFragment) ?: AssignmentsTabFragment.newInstance(response.metaData, it)
                        }

                        else -> {
                            // Tab names with no dedicated fragment get a generic batches-style
                            // fragment, created new each time rather than looked up in the
                            // fragment manager.
                            BatchesTabFragment.newGenericInstance(response.metaData, it)
                        }
                    }
                    // Each fragment is keyed by its lowercased display name, the same form that
                    // getFragmentPosition and getTabPosition are queried with.
                    pagerAdapter?.addFragment(fragment, it.tabNameToShow?.lowercase(Locale.getDefault()))
                }
        }

        val pager = findViewById<ViewPager>(R.id.viewPagerProfileTabs)
        pager.adapter = pagerAdapter
        // Keeps every tab's page alive so switching back does not recreate fragments; without an
        // adapter the limit falls back to 1.
        pager.offscreenPageLimit = pagerAdapter?.count ?: 1
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // On each page change the tab is recorded, its analytics event is sent if it names
                // one, the fab is updated and the fragment loads its data only if it has not
                // already.
                selectedTab = tabs?.get(position)
                selectedTab?.webEngageEventName?.let { Analytics.sendEvent(it, hashMapOf(), this@UserProfileActivity) }
                val fragment = pagerAdapter?.getItem(position)
                val base = fragment as? BaseFragment
                updateFab(base)
                if (base != null && !base.isDataLoaded()) {
                    base.loadData()
                }
            }
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })

        // Short deep-link names are mapped to the localized tab titles so they match the adapter
        // keys; for example "batch" becomes the batches string, is lowercased and looked up. Other
        // names are used as given, and a position of -1 leaves the pager on its first page.
        if (!TextUtils.isEmpty(initialTabName)) {
            when (initialTabName) {
                "course" ->  initialTabName = getString(R.string.courses)
                "batch" ->  initialTabName = getString(R.string.batches)
                "assignment" ->  initialTabName = getString(R.string.assignments)
                "payment" ->  initialTabName = getString(R.string.drawer_option_payments)
            }
            val error = pagerAdapter?.getTabPosition(initialTabName?.lowercase(Locale.getDefault())) == -1
            if (!error) {
                pager.currentItem = pagerAdapter?.getTabPosition(initialTabName?.lowercase(Locale.getDefault())) ?: 0
            }
        }

        val tabLayout = findViewById<TabLayout>(R.id.profileTabs)
        // Attached after the current item is chosen so the tab strip reflects the selected page.
        tabLayout.setupWithViewPager(pager)

        // Loads the page shown at start, which onPageSelected does not report when the pager stays
        // at position 0; the isDataLoaded check avoids a second load when the listener already
        // ran.
        if ((pagerAdapter?.count ?: 0) > 0) {
            val firstFragment = pagerAdapter?.getItem(binding.viewPagerProfileTabs.currentItem) as? BaseFragment
            if (firstFragment != null && !firstFragment.isDataLoaded()) {
                firstFragment.loadData()
            }
        }
        // Opens a chat with the profile's user, passing empty strings for a missing name or image;
        // nothing happens before metadata is loaded.
        binding.chatButton.setOnClickListener {
            trackEvent("profile_chat_click")
            metaData?.let { data ->
                openChatWindow(data.name ?: "", data.userId, data.imageUrl ?: "")
            }
        }
        // Maps the numeric type to a role, treating any unknown value as GUEST; the more-options
        // menu reads it to decide which call entry to add.
        metaData?.let {
            userRole = when (it.type) {
                AppConstants.UserType2.STUDENT.value -> AppConstants.UserType2.STUDENT
                AppConstants.UserType2.PARENT.value -> AppConstants.UserType2.PARENT
                AppConstants.UserType2.TUTOR.value -> AppConstants.UserType2.TUTOR
                else -> AppConstants.UserType2.GUEST
            }
        }
    }
    private var pagerAdapter: BatchDetailsPagerAdapter? = null

    /**
     * q0 runs from 0 with the header expanded to 1 when fully collapsed. The picture side is 72dp
     * minus 48dp times q0, so 72dp at 0, 48dp at 0.5 and 24dp at 1, converted to pixels.
     */
    private fun applyScrollFraction(q0: Float) {
        if (lastScrollFraction == q0) {
            return
        }
        val scaledSize = (resources.getDimension(R.dimen.aya_72dp) - resources.getDimension(R.dimen.aya_48dp) * q0).toInt()
        binding.profilePictureContainer.layoutParams = LinearLayout.LayoutParams(scaledSize, scaledSize)
        // The edit icon needs a picture wider than 120 pixels as well as edit permission.
        binding.ediProfilePicture.visibility =
            if (scaledSize > 120 && hasEditPermission) View.VISIBLE else View.GONE

        // Top padding shrinks from 72dp to 16dp while the left padding grows from 0 to 40dp as the
        // header collapses.
        val topMargin = (resources.getDimension(R.dimen.aya_72dp) - resources.getDimension(R.dimen.aya_56dp) * q0).toInt()
        val leftMargin = (resources.getDimension(R.dimen.aya_40dp) * q0).toInt()

        binding.profileHeader.setPadding(leftMargin, topMargin, 0, 0)

        // Name padding shrinks from 24dp to 16dp over the same range.
        val leftMargin1 = (resources.getDimension(R.dimen.aya_24dp) - resources.getDimension(R.dimen.ayp_8dp) * q0).toInt()
        binding.nameContainer.setPadding(leftMargin1, 0, 0, 0)

        // Text size goes from 20 to 16 sp; the details stay visible while it is above 16.7, that
        // is while q0 is below 0.825.
        val textSize = 20 - 4 * q0

        binding.userName.textSize = textSize
        binding.headerDetails.visibility = if (textSize > 16.7) View.VISIBLE else View.GONE
        lastScrollFraction = q0
    }

    /**
     * True only for a tutor who also has manage permission; it feeds the menu and fab decisions.
     */
    val isProfileEditable: Boolean
        get() = (presenter.isTutor() && presenter.hasManagePermission())

    /**
     * Every event carries the screen name, and the tutor id is added only when the logged-in user
     * is a tutor.
     */
    private fun trackEvent(eventName: String) {
        val params = hashMapOf<String, Any>(Pair("screen_name", "user_profile_screen"))
        if (presenter.isTutor()) {
            params["tutor_id"] = presenter.dataManager.getTutorId()
        }
        Analytics.sendEvent(eventName, params, this)
    }

    override fun onProfileImageUpdated(url: String) {
        imageUpdated = true
        showToast(getString(R.string.profile_image_updated))
        // The new URL is kept for the back result and for deciding whether the delete option is
        // offered.
        metaData?.imageUrl = url
    }

    /**
     * Must run before the presenter is used; it injects the presenter and attaches this activity
     * as its view.
     */
    fun injectDependencies() {
        getAppComponent().inject(this)
        presenter.onAttach(this)
    }

    /**
     * The item ids match those given to MyBottomSheetDTO entries: 10 upload, 11 delete photo, 20
     * SMS, 21 email and 24 call, while 22 toggles active status and 23 asks before removing the
     * user.
     */
    override fun onBottomSheetItemSelected(item: MyBottomSheetDTO, eventID: String?) {
        when (item.itemId) {
            10 -> {
                // Read storage permission is requested only up to SDK 29; newer versions launch
                // the picker directly, and a later grant launches it from
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT <= 29) {
                    permissionHelper.checkPermissions(
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        {
                            pickerUtil.launchPicker("photo", false)
                        }
                    )
                } else {
                    pickerUtil.launchPicker("photo", false)
                }
            }

            11 -> metaData?.let {
                // An empty URL is passed to the presenter for removing the picture.
                presenter.updateProfileImage("", it.userId)
            }

            20 -> CollectionUtils.sendSms(this, metaData?.mobile)
            24 -> {
                trackEvent("profile_call_click")
                CollectionUtils.callNumber(this, metaData?.mobile)
            }

            21 -> CollectionUtils.sendEmail(this, metaData?.email)
            22 -> {
                // Falls back to -1 for both id and status when metadata is missing.
                presenter.toggleActiveStatus(metaData?.studentId ?: -1, metaData?.isActive ?: -1)
            }
            23 -> {
                // The sheet is dismissed before the confirmation dialog is shown.
                bottomSheetHelper?.dismiss()

                AlertDialog2(
                    this,
                    1,
                    R.drawable.ic_delete_dialog,
                    getString(R.string.delete_confirmation),
                    getString(R.string.you_are_about_to_remove_name, metaData?.name ?: ""),
                    getString(R.string.remove_caps),
                    object : AlertDialog2.ConfirmDialogListener {
                        override fun onCancel(position: Int) {

                        }

                        override fun onConfirm(position: Int) {
                            // Removal happens only on confirm, with -1 as the id if metadata is
                            // gone.
                            presenter.deleteUser(metaData?.userId ?: -1)
                        }
                    }).show()
            }
        }


    }


    /**
     * The fab appears only on a batches tab when the user can manage batches or edit the profile,
     * stays hidden while loading and forwards clicks to that fragment; any other page hides it.
     */
    private fun updateFab(fragment: Fragment?) {
        if (binding.fab != null) {
            if (fragment is BatchesTabFragment && (presenter.canManageBatches() || this.isProfileEditable)) {
                fabEnabled = true
                if (loading) {
                    binding.fab.hide()
                } else {
                    binding.fab.show()
                }
                binding.fab.setOnClickListener { fragment.onFabClicked() }
            } else {
                fabEnabled = false
                binding.fab.hide()
            }
        }
    }

    /**
     * The participant is built from the profile's name, id and image and sent under the
     * Participant_Parcel extra.
     */
    private fun openChatWindow(name: String, id: Int, imageUrl: String) {
        startActivity(Intent(this, ChatWindowActivity::class.java).apply {
            val participant = DbParticipant()
            participant.name = name
            participant.userId = id
            participant.imageUrl = imageUrl
            putExtra("Participant_Parcel", participant)
        })
    }

    private var selectedImageUri: String? = null

    /**
     * The picked image is shown as a preview at once, then resolved to a file path; only a
     * resolved path goes on to the size check and upload.
     */
    private val pickerImageCallback: (uri: Uri?) -> Unit = { uri: Uri? ->
        uri?.let {
            selectedImageUri = uri.toString()
            var path: String? = FileUtils.getPath(this, selectedImageUri.toString())
            ImageLoader.loadImage(binding.profilePicture, path)
            path?.let { u ->
                handleImagePath(u)
            }
        }
    }

    /**
     * Type -1 means no metadata, so nothing changes. The menu is allowed only for an editable
     * profile that belongs to someone other than the logged-in user, and invalidateOptionsMenu
     * makes onCreateOptionsMenu read the new value.
     */
    private fun updateUserType(i: Int) {
        if (i == -1) return
        canShowMenu = isProfileEditable && presenter.getLoggedInUser().id != userId
        binding.ediProfilePicture.visibility =
            if (!hasEditPermission) View.GONE else View.VISIBLE
        invalidateOptionsMenu()
    }

    /**
     * On success the presenter records the uploaded URL against the profile's user; failures are
     * posted through the handler to dismiss the dialog and show an error toast.
     */
    private fun uploadProfileImage(file: File) {
        FileUploader(file, presenter.dataManager).apply {
            setCallback(object :
                UploadCallback {
                override fun onProgress(totalSize: Long?) {}
                override fun onSuccess(attachment: Attachment) {
                    dismissProgressDialog()
                    metaData?.let {
                        presenter.updateProfileImage(
                            attachment.url,
                            it.userId
                        )
                    }
                }

                override fun onFailure(exception: Exception) {
                    handler?.post {
                        dismissProgressDialog()
                        exception.printStackTrace()
                        showToast(getString(R.string.error_uploading_profile_pic))
                    }
                }
            })
        }.execute()
    }

    /**
     * The progress dialog opens before the size check and is dismissed either on rejection here or
     * by the upload callbacks.
     */
    private fun handleImagePath(s: String) {
        val file = File(s)
        showProgressDialog()
        if (!FileUtils.isValidProfileImageSize(file)) {
            dismissProgressDialog()
            showToast(getString(R.string.profile_pic_should_be_1_10mb))
        } else {
            uploadProfileImage(file)
        }
    }

    /**
     * Stays -1 until onCreate reads it from the deep link or the extras.
     */
    private var userId = -1
    private var initialTabName: String? = null

    /**
     * Records loading so updateFab hides the button while loading, and shows it only when it is
     * enabled and loading has finished.
     */
    override fun setLoadingState(isLoading: Boolean) {
        if (binding.fab != null) {
            loading = isLoading
            if (fabEnabled && !isLoading) {
                binding.fab.show()
            } else {
                binding.fab.hide()
            }
        }
    }

    override fun closeScreen() {
        finish()
    }

    /**
     * When the image changed, the result carries img_url, which is empty after a removal.
     */
    override fun onBackPressed() {
        if (imageUpdated) {
            val intent = Intent()
            intent.putExtra("img_url", metaData?.imageUrl)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // The full-size viewer opens with a shared-element transition named user_image, and
            // only when an image URL exists.
            R.id.profilePicture -> {
                if (!TextUtils.isEmpty(metaData?.imageUrl)) {
                    val activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(this, binding.profilePicture, "user_image")
                    val intent = Intent(this, ProfilePictureViewingActivity::class.java).apply {
                        putExtra("USER_NAME", metaData?.name)
                        putExtra("USER_PROFILE_IMAGE", metaData?.imageUrl)
                    }
                    startActivity(intent, activityOptions.toBundle())
                }
            }
            // Upload is always offered, while delete is offered only when the profile has an
            // image.
            R.id.ediProfilePicture -> {
                val list: ArrayList<MyBottomSheetDTO> = ArrayList<MyBottomSheetDTO>()
                list.add(MyBottomSheetDTO(getString(R.string.label_upload_photo), R.drawable.ic_upload_gray, 10))
                if (StringUtils2.isTextNotEmpty(metaData?.imageUrl)) {
                    list.add(
                        MyBottomSheetDTO(
                            getString(R.string.label_delete_photo),
                            R.drawable.ic_chat_delete_new,
                            11
                        )
                    )
                }
                bottomSheetHelper?.showOptions(list, "CHANGE_PHOTO_TAG")
            }
        }
    }

    /**
     * The order matters: the binding must exist before injection and the picker before any bottom
     * sheet pick, and the adapter must be created before the tab fetch so onTabsLoaded has one to
     * fill.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUserProfileBinding.inflate(layoutInflater).also { setContentView(it.root) }
        injectDependencies()
        pickerUtil = PickerUtil(
            this,
            1,
            this,
            { uris -> pickerImageCallback(uris.firstOrNull()) }
        )

        if (presenter.isUserLoggedIn()) {
            // In a view intent, path segment 2 is the user id and segment 3 the optional tab name.
            // For example, segments a, b, 42 and batch give user 42 and start tab batch. Too few
            // segments or a non-numeric id is logged, shown as an error and closes the screen.
            if (intent.action != null && intent.action == Intent.ACTION_VIEW) {
                try {
                    val data = intent?.data
                    val paths = data?.pathSegments
                    if (paths != null) {
                        userId = paths[2].toInt()
                        if (paths.size > 3) {
                            val tabName = paths[3]
                            intent.putExtra("EXTRA_TAB_NAME", tabName)
                            if (intent.hasExtra("EXTRA_TAB_NAME")) {
                                initialTabName = intent.getStringExtra("EXTRA_TAB_NAME")
                            }
                        }
                    }
                } catch (e: Exception) {
                    CollectionUtils.logException(e)
                    showToastRes(R.string.error_loading)
                    finish()
                    return
                }
            } else {
                // Outside deep links the id, start tab and opened batch code come from extras, and
                // the batch code is later passed to the batches tab.
                userId = intent.getStringExtra("EXTRA_USER_ID")?.toIntOrNull() ?: presenter.getLoggedInUser().id
                if (intent.hasExtra("EXTRA_TAB_NAME")) {
                    initialTabName = intent.getStringExtra("EXTRA_TAB_NAME")
                }

                if (intent.hasExtra("EXTRA_OPENED_BATCH_CODE")) {
                    openedBatchCode = intent.getStringExtra("EXTRA_OPENED_BATCH_CODE")
                }
            }
        } else {
            onBackPressed()
        }
        // The offset runs from 0 down to minus totalScrollRange, so this yields a fraction from 0
        // to 1.
        binding.appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { layout, offset ->

            applyScrollFraction(Math.abs(offset.toFloat() / layout.totalScrollRange))
        })
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("")
        binding.profilePicture.setOnClickListener(this)
        binding.ediProfilePicture.setOnClickListener(this)
        pagerAdapter = BatchDetailsPagerAdapter(supportFragmentManager)
        // Tabs are fetched only once the presenter has been injected.
        if (this::presenter.isInitialized) {
            presenter.fetchProfileTabs(userId)
        }
        bottomSheetHelper = BottomSheetHelper(supportFragmentManager, this)
        // Created on the main thread in onCreate, so work posted to it runs there.
        handler = Handler()
    }

    private var openedBatchCode: String? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (canShowMenu) {
            menuInflater.inflate(R.menu.menu_user_profile, menu)
        }
        // The chat button follows the same rule as the menu.
        binding.chatButton.visibility = ViewUtils.toVisibility(canShowMenu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops queued upload-failure callbacks so they do not run after the activity is gone.
        handler?.removeCallbacksAndMessages(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            R.id.item_call -> {
                trackEvent("profile_call_click")
                CollectionUtils.callNumber(this, metaData?.mobile)
                true
            }

            // SMS and email are always listed, with a call entry labelled for a student or a
            // parent depending on the role; other roles get no call entry here.
            R.id.item_more -> {
                val list = ArrayList<MyBottomSheetDTO>()
                list.add(
                    MyBottomSheetDTO(
                        getString(R.string.send_sms),
                        R.drawable.ic_send_sms_new,
                        20
                    )
                )
                list.add(
                    MyBottomSheetDTO(
                        getString(R.string.send_email),
                        R.drawable.ic_mail_new,
                        21
                    )
                )
                when {
                    userRole != null && userRole == AppConstants.UserType2.STUDENT -> {
                        list.add(
                            MyBottomSheetDTO(
                                getString(R.string.call_student),
                                R.drawable.ic_phone_call,
                                24
                            )
                        )
                    }

                    userRole != null && userRole == AppConstants.UserType2.PARENT -> {
                        list.add(
                            MyBottomSheetDTO(
                                getString(R.string.call_parent),
                                R.drawable.ic_phone_call,
                                24
                            )
                        )
                    }
                }
                bottomSheetHelper?.showOptions(list, "PROFILE_MORE_OPTIONS")
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A grant launches the photo picker, and a denial does nothing.
        permissionHelper.handlePermissionResult(requestCode, permissions, grantResults, {
            pickerUtil.launchPicker("photo", false)
        }, {

        })
    }

    /**
     * Called by the info tab after a name edit, and still hidden in restricted mode.
     */
    override fun onNameChanged(name: String) {
        if (!ViewUtils.toBoolean(ValmeraApplication.restrictedMode)) {
            binding.userName.text = name
        }
    }

    /**
     * Clearing the URL hides the delete option next time and falls back to the initials image.
     */
    override fun onProfileImageRemoved() {
        Analytics.sendEvent("Profile_Delete Picture Done", hashMapOf(), this)
        imageUpdated = true
        showToast(getString(R.string.profile_image_removed))
        metaData?.imageUrl = ""
        ImageLoader.loadImageWithInitials(binding.profilePicture, "", metaData?.name)
    }

    private lateinit var binding: ActivityUserProfileBinding

    /**
     * Set by injectDependencies during onCreate.
     */
    @Inject
    lateinit var presenter: ProfilePresenter<ProfileView>
}
