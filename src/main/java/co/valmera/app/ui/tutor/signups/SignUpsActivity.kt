/*
 * Shows a tutor's paged list of students who signed up through app downloads, with search, a
 * two-option filter and bulk adding of students to batches. The view model's observed results
 * drive the screen: list pages fill the adapter, a batch list opens a picker, add results refresh
 * the list, and unmasked-contact results dispatch a call, SMS or enquiry. Opening with a batch id
 * extra starts batch mode, where selection is on from the start and added students go straight
 * into that batch. Selection state is spread over several flags that the toolbar menu, the adapter
 * and the filter reset must keep in step.
 */
package co.valmera.app.ui.tutor.signups

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.signups.SignUpsModel
import co.valmera.app.data.model.signups.SignUpsStudentModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity
import co.valmera.app.ui.tutor.editstudentparent.EditStudentParentActivity
import co.valmera.app.ui.tutor.enquiry.create.AddEnquiryActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import d9.ResourceStatus
import jc.isNotEmpty
import jc.isTrue
import jc.toVisibility
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import co.valmera.app.databinding.ActivitySignUpsBinding
import utils.AppConstants
import mj.CollectionUtils
import mj.DeeplinkHandler

class SignUpsActivity : BaseActivity(), SignUpsAdapter.Listener {

    private lateinit var viewModel: SignUpsViewModel

    /**
     * List filter sent with every fetch: 0 for all app downloads, 1 for new ones, set by the
     * filter sheet's radio buttons.
     */
    private var filterType: Int = 0
    /**
     * Select-all request passed to the view model; unlike allSelected it is toggled from the menu
     * rather than reported by the adapter.
     */
    private var selectAll = false
    private var isSelectMode = false
    /**
     * Mirrors the flag from the latest list result, pushed into the adapter; when true the menu
     * toggles the adapter's own selection instead of selectAll.
     */
    private var selectionActive = false
    /**
     * Last value reported by the adapter through onSelectionChanged; picks the Select all or
     * Deselect all menu title.
     */
    private var allSelected = false
    private var isBatchMode = false
    /**
     * Starts true and is updated by updateList; hides the menu option while the list is empty.
     */
    private var hasItems = true

    /**
     * Pending debounced search; cancelled and replaced on every query change.
     */
    private var searchJob: Job? = null

    private var helpVideo: HelpVideoData? = null
    private lateinit var binding: ActivitySignUpsBinding
    private var filterBottomSheet: BottomSheetDialog? = null
    private var allRadioButton: RadioButton? = null
    private var maxCount = 0

    private var selectedStudent: SignUpsStudentModel? = null
    /**
     * Non-null only while a search of valid length is applied; it switches off paging on scroll.
     */
    private var searchQuery: String? = null
    /**
     * Stays -1 unless the activity was opened with a batch id; -1 routes adds through the batch
     * picker.
     */
    private var batchId = -1
    private var batchName: String? = null

    companion object

    /**
     * The selection flag is read once, on first access; the first access is in setupViews, after
     * onCreate has read the batch extras, so batch mode is already known.
     */
    private val adapter by lazy {
        SignUpsAdapter(ArrayList(), this, isBatchMode || isSelectMode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivitySignUpsBinding.inflate(layoutInflater)
    setContentView(binding.root)

    // The view model must exist before its results are observed and before setupViews reads help
    // videos from it.
    setupViewModel()
    observeViewModel()

    // Intent extras are read before setupViews so the lazy adapter and the toolbar see batch mode.
    if (intent.hasExtra("PARAM_BATCH_ID")) {
        isBatchMode = true
        batchId = intent.getIntExtra("PARAM_BATCH_ID", -1)
        batchName = intent.getStringExtra("PARAM_BATCH_NAME")
    }

    setupViews()
}


    private fun setupViews() {
        setupToolbar()
        setupSearchView()
        binding.rvSignUps.apply {
            layoutManager = LinearLayoutManager(this@SignUpsActivity)
            adapter = this@SignUpsActivity.adapter
            // Paging: the next page is requested once the list can no longer scroll down and has
            // come to rest.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Search results are not paged, so scrolling to the end does nothing while a
                    // query is applied.
                    if (searchQuery != null) return
                    if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Skips the request while one is still loading or when the view model
                        // reports no further pages, so repeated idle events don't duplicate
                        // fetches.
                        if (!viewModel.isLoading() && viewModel.isHasMore()) {
                            viewModel.fetchSignUps(false, filterType, null)
                        }
                    }
                }
            })
        }

        setupHelpVideo()


        binding.btnAdd.setOnClickListener {
            submitSelection()
        }

        setupFilterSheet()

        binding.btnFilter.setOnClickListener {
            filterBottomSheet?.show()
        }
        // Must come after setupFilterSheet, which assigns allRadioButton; before that the call
        // would do nothing.
        allRadioButton?.isChecked = true
        setupSearchToggle()
    }

    /**
     * Registered in a property initializer so the launcher exists before the activity is started,
     * as the result API requires.
     */
    private val selectBatchLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // The picker returns the chosen batches; only their ids go to the view model, and
                // an empty list is used when nothing comes back.
                val selectedBatches =
                    result.data?.getParcelableArrayListExtra<BatchBaseModel>("param_selected_items")
                val mappedBatchList = selectedBatches?.map { it.batchId }?.toCollection(ArrayList())
                    ?: ArrayList()

                val studentIds = adapter.selectedStudents().keys.toCollection(ArrayList())
                // A student chosen from a row menu is added to the checked students, unless
                // select-all is on, where the selection is described by the flag instead.
                // submitSelection clears selectedStudent first, so only row-menu adds include it.
                if (selectedStudent != null && !selectAll) {
                    studentIds.add(selectedStudent!!.id)
                }
                viewModel.addMultipleStudentsInMultipleBatches(
                    filterType,
                    selectAll,
                    studentIds,
                    adapter.selectedBatches().keys.toCollection(ArrayList()),
                    mappedBatchList
                )
            }
        }

    /**
     * Brings adapter, bottom bar, navigation icon and menu in line with the current mode flags;
     * call it after changing isSelectMode or selectAll.
     */
    private fun refreshToolbarState() {
        updateSelectionUi(isBatchMode || isSelectMode)
        updateAdapterSelectAll(selectAll)
        invalidateOptionsMenu()
    }

    private fun updateAdapterSelectAll(selectAll: Boolean) {
        adapter.selectAll(selectAll)
    }

    /**
     * The parameter shadows the field: resetFilters passes isBatchMode, so batch mode keeps the
     * selection UI after a reset.
     */
    private fun updateSelectionUi(isSelectMode: Boolean) {
        adapter.setSelectionMode(isSelectMode)
        binding.bottomBar.visibility = isSelectMode.toVisibility()
        binding.toolbar.setNavigationIcon(if (isSelectMode) R.drawable.ic_close_cross else R.drawable.ic_arrow_back)
    }

    /**
     * isNew clears the adapter first, so a fresh fetch replaces the list while a paged fetch adds
     * to it.
     */
    private fun updateList(isNew: Boolean, signUpsResponse: SignUpsModel) {
        if (isNew) {
            adapter.clearItems()
        }

        // The count shown is the server's total for the filter, not the number of rows loaded.
        binding.tvStudentCount.text = getString(R.string.students_count, signUpsResponse.signUps.count)
        if (signUpsResponse.signUps.count >= maxCount) {
            maxCount = signUpsResponse.signUps.count
            binding.tvStudentCount.setOnClickListener {
            }
        }

        adapter.setItems(signUpsResponse.signUps.usersList)

        if (adapter.itemCount > 0) {
            hasItems = true
            binding.tvStudentCount.visibility = View.VISIBLE
            binding.emptyState.visibility = View.GONE
        } else {
            hasItems = false
            // INVISIBLE keeps the count's layout space while the empty state shows.
            binding.tvStudentCount.visibility = View.INVISIBLE
            binding.emptyState.visibility = View.VISIBLE
        }
        // Rebuilds the menu so option visibility follows hasItems.
        invalidateOptionsMenu()
    }

    /**
     * Resetting searchQuery first turns scroll paging back on; callers then fetch the unfiltered
     * first page.
     */
    private fun clearSearch() {
        searchQuery = null
        binding.searchLayout.searchView.apply {
            setQuery("", false) // clear text, don't submit
            clearFocus()
            isIconified = true // collapse search view
        }
    }

    /**
     * Called from the debounce. Empty text reloads the first page without a query, but only when
     * the search view has a nonzero width. Otherwise a minimum length applies: 2 characters for
     * international organizations, 3 for others, so "ab" searches for one but shows a toast for
     * the other.
     */
    private fun searchStudents(newText: String) {
        if (TextUtils.isEmpty(newText)) {
            if (binding.searchLayout.searchView.width > 0) {
                searchQuery = null
                viewModel.fetchSignUps(true, filterType, null)
            }
        } else {
            when {
                viewModel.getSelectedOrganization()?.isInternational.isTrue() -> {
                    if (newText.length < 2) {
                        showToastRes(R.string.enter_at_least_2_chars)
                    } else {
                        searchQuery = newText
                        viewModel.fetchSignUps(true, filterType, newText)
                    }
                }

                else -> {
                    if (newText.length < 3) {
                        showToastRes(R.string.enter_at_least_3_chars)
                    } else {
                        searchQuery = newText
                        viewModel.fetchSignUps(true, filterType, newText)
                    }
                }
            }

        }
    }

    /**
     * With no batch id the batch list is fetched and the picker result finishes the add through
     * selectBatchLauncher. With one, the student goes straight into that batch; the first argument
     * is 1 when the student has no batches (batchCount 0) and 0 otherwise (batchCount 3 gives 0).
     */
    private fun addStudentToBatch(signUpsStudentModel: SignUpsStudentModel) {
        selectedStudent = signUpsStudentModel
        if (batchId == -1) {
            viewModel.fetchBatchList()
        } else {
            val list = ArrayList<Int>()
            selectedStudent?.let { list.add(it.id) }
            viewModel.addMultipleStudentsInSingleBatch(
                if (signUpsStudentModel.batchCount < 1) 1 else 0,
                list,
                batchId
            )
        }
    }

    private fun openSelectBatch(data: ArrayList<BatchBaseModel>) {
        selectBatchLauncher.launch(
            Intent(this, SelectMultiItemActivity::class.java)
                .putParcelableArrayListExtra(
                    "param_selectable_list",
                    data
                )
        )
    }

    /**
     * The first two characters of the unmasked number are dropped. If the number is shorter than
     * two, substring throws and the full value is used instead; a null student or number gives
     * null without throwing.
     */
    private fun openAddEnquiry(signUpsStudentModel: SignUpsStudentModel?) {
        val mobile = try {
            signUpsStudentModel?.unMaskedMobile?.substring(2) // drop the leading two characters
        } catch (e: Exception) {
            e.printStackTrace()
            signUpsStudentModel?.unMaskedMobile
        }

        startActivity(Intent(this, AddEnquiryActivity::class.java).putExtra("PARAM_NAME", signUpsStudentModel?.name)
            .putExtra("PARAM_MOBILE", mobile))
    }

    /**
     * Prefers the unmasked number and falls back to the masked field when it is null or empty.
     */
    private fun callStudent(signUpsStudentModel: SignUpsStudentModel?) {
        if (isNotEmpty(signUpsStudentModel?.unMaskedMobile)) {
            CollectionUtils.callNumber(this, signUpsStudentModel?.unMaskedMobile)
        } else CollectionUtils.callNumber(this, signUpsStudentModel?.mobile)
    }

    override fun onProfileClicked(signUpsStudentModel: SignUpsStudentModel?) {
        startActivity(
            Intent(this, UserProfileActivity::class.java)
                .putExtra("EXTRA_USER_ID", signUpsStudentModel?.id.toString())
        )
    }

    /**
     * Only acts while collapsed, hiding the title container and expanding the search field.
     */
    private fun showSearchView() {
        val searchView = binding.searchLayout.searchView

        if (searchView.isIconified) {
            // Hide title/icon
            binding.searchLayout.searchContainer.visibility = View.GONE

            // Expand search view
            searchView.isIconified = false
        }
    }

    private fun smsStudent(signUpsStudentModel: SignUpsStudentModel?) {
        CollectionUtils.sendSms(this, signUpsStudentModel?.unMaskedMobile)
    }

    private fun editStudent(signUpsStudentModel: SignUpsStudentModel?) {
        startActivity(Intent(this, EditStudentParentActivity::class.java).putExtra("param_profile", signUpsStudentModel))
    }

    /**
     * With nothing checked and select-all off, only a toast is shown. Without a batch id the batch
     * list is fetched and the picker result finishes the add, with selectedStudent cleared so a
     * stale row choice isn't added. With a batch id an analytics event is logged and the selection
     * goes into that single batch.
     */
    private fun submitSelection() {
        if (!selectAll && adapter.selectedStudents().isEmpty()) {
            showToastRes(R.string.select_atleast_one_student)
        } else if (batchId == -1) {
            selectedStudent = null
            viewModel.fetchBatchList()
        } else {
            val map = HashMap<String, Any>()
            map["batch_id"] = batchId
            map["batch_name"] = batchName ?: ""
            map["screen_name"] = "batch"
            // tutor_id is added to the event only for authenticated users.
            if (viewModel.isAuthenticated()) {
                map["tutor_id"] = viewModel.dataManager.tutorId
            }
            Analytics.trackEvent("batch_add_students_app_downloads_done", map, this@SignUpsActivity)
            viewModel.addMultipleStudentsInMultipleBatches(
                filterType,
                selectAll,
                adapter.selectedStudents().keys.toCollection(ArrayList()),
                adapter.selectedBatches().keys.toCollection(ArrayList()),
                ArrayList<Int>().apply { add(batchId) }
            )
        }
    }

    /**
     * Leaves selection mode and clears every selection flag; after a filter change or an add, the
     * old selection no longer matches the list.
     */
    private fun resetFilters() {
        selectAll = false
        isSelectMode = false
        selectionActive = false
        allSelected = false
        updateSelectionUi(isBatchMode)
        updateAdapterSelectAll(false)
        setSelectionActive(false)
        invalidateOptionsMenu()

    }

    /**
     * Builds the per-row menu; add-to-batch and add-to-enquiry are shown only when the data
     * manager grants those permissions.
     */
    override fun onMoreClicked(view: View, userBaseModel: SignUpsStudentModel) {
        val popup = PopupMenu(this, view)
        popup.inflate(R.menu.menu_sign_ups)
        popup.menu.findItem(R.id.item_add_to_batch).let {
            it.isEnabled = true
            it.isVisible = viewModel.dataManager.canAddStudentBulk().isTrue()
        }
        popup.menu.findItem(R.id.item_add_to_enquiry).let {
            it.isEnabled = true
            it.isVisible = viewModel.dataManager.canAddEnquiry().isTrue()
        }
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.item_add_to_batch -> addStudentToBatch(userBaseModel)
                R.id.item_edit -> editStudent(userBaseModel)
                // When the organization masks contacts, the number is fetched first and the action
                // ordinal is sent with it; the getStudentUpdateResult observer then runs the
                // matching action.
                R.id.item_call -> {
                    if (viewModel.getSelectedOrganization()?.isContactMasked.isTrue())
                        viewModel.fetchUnmaskedMobile(
                            SignUpsViewModel.ContactAction.CALL.ordinal,
                            userBaseModel
                        )
                    else callStudent(userBaseModel)
                }

                R.id.item_msg -> {
                    if (viewModel.getSelectedOrganization()?.isContactMasked.isTrue())
                        viewModel.fetchUnmaskedMobile(
                            SignUpsViewModel.ContactAction.SMS.ordinal,
                            userBaseModel
                        )
                    else smsStudent(userBaseModel)
                }

                R.id.item_add_to_enquiry -> {
                    if (viewModel.getSelectedOrganization()?.isContactMasked.isTrue())
                        viewModel.fetchUnmaskedMobile(
                            SignUpsViewModel.ContactAction.ADD_TO_ENQUIRY.ordinal,
                            userBaseModel
                        )
                    else openAddEnquiry(userBaseModel)
                }
            }
            // Returning false reports the click as unconsumed; each action has already run.
            false
        }
        popup.show()
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        if (supportActionBar != null) {
            supportActionBar?.title = getString(R.string.drawer_option_sign_ups)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setSelectionActive(active: Boolean) {
        selectionActive = active
        adapter.setSelectionActive(active)
    }

    /**
     * Injection must run first because it supplies vmFactory.
     */
    private fun setupViewModel() {
        getAppComponent().inject(this)
        viewModel = ViewModelProvider(this, vmFactory)[SignUpsViewModel::class.java]
    }

    /**
     * The option exists only when getRole matches the NO flag value. Its title is Select outside
     * selection mode; in batch or select mode it reads Select all or Deselect all depending on
     * allSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (viewModel.getRole() == AppConstants.FlagValue.NO.value) {
            menuInflater.inflate(R.menu.menu_single_option, menu)

            menu.findItem(R.id.option_1).apply {
                isVisible = hasItems
                setTitle(R.string.select)
                if (isBatchMode || isSelectMode) {
                    if (!allSelected) setTitle(R.string.menu_select_all)
                    else setTitle(R.string.deselect_all)
                }
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // In select mode, Up leaves that mode instead of closing the screen;
            // refreshToolbarState runs in both cases.
            android.R.id.home -> {
                if (isSelectMode) {
                    isSelectMode = false
                    selectAll = false
                } else {
                    onBackPressedDispatcher.onBackPressed()
                }
                refreshToolbarState()
                return true
            }

            // The first tap outside batch mode turns selection on. Later taps toggle selectAll
            // when selection isn't active: selectAll false, allSelected false gives true; both
            // true gives false. When selection is active, the adapter toggles its own rows
            // instead.
            R.id.option_1 -> {
                if (!isBatchMode && !isSelectMode) {
                    isSelectMode = true
                    refreshToolbarState()
                } else {
                    if (!selectionActive) {
                        selectAll = !selectAll || !allSelected
                        refreshToolbarState()
                    } else adapter.selectAll(!allSelected)
                }
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun setupSearchToggle() {
        binding.searchLayout.searchIcon.setOnClickListener {
            showSearchView()
        }

    }

    /**
     * Adapter callback; keeps allSelected in step so the menu title is correct after rows are
     * checked or unchecked one by one.
     */
    override fun onSelectionChanged(allSelected: Boolean) {
        this.allSelected = allSelected
        invalidateOptionsMenu()
    }

    private fun observeViewModel() {
        // Success data holds, in order: whether this is a fresh page, the selection-active flag
        // and the list model. With no model the flag is still applied but the list is left as it
        // is.
        viewModel.getSignUpsResult().observe(this) { signUps ->
            when (signUps.status) {
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    signUps.data?.let {
                        setSelectionActive(it.second)
                        updateList(it.first, it.third ?: return@let)
                    }
                }

                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                }

                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }

                else -> {}
            }

        }

        // A loaded batch list opens the picker; the add itself is sent from the picker result.
        viewModel.getBatchListResult().observe(this) { batchList ->
            when (batchList.status) {
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    batchList.data?.let {
                        openSelectBatch(it.data)
                    }
                }

                ResourceStatus.ERROR -> dismissProgressDialog()
                ResourceStatus.LOADING -> showProgressDialog()
                else -> {}

            }
        }

        // After a successful add, the server message is shown and the list reloads from page one
        // with selection and search cleared.
        viewModel.getAddSingleBatchResult().observe(this) { result ->
            when (result.status) {
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    result.data?.let {
                        showToast(it)
                        refreshList()
                    }
                }

                ResourceStatus.ERROR -> dismissProgressDialog()
                ResourceStatus.LOADING -> showProgressDialog()
                else -> {}
            }
        }

        viewModel.getAddMultipleBatchResult().observe(this) { result ->
            when (result.status) {
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    result.data?.let {
                        showToast(it)
                        refreshList()
                    }
                }

                ResourceStatus.ERROR -> dismissProgressDialog()
                ResourceStatus.LOADING -> showProgressDialog()
                else -> {}
            }
        }

        // Success data pairs a contact-action ordinal with the student, now carrying the unmasked
        // number; the ordinal picks enquiry, call or SMS, matching what onMoreClicked sent.
        viewModel.getStudentUpdateResult().observe(this) { studentUpdateResult ->
            when (studentUpdateResult.status) {
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    studentUpdateResult.data?.let {
                        when (it.first) {
                            SignUpsViewModel.ContactAction.ADD_TO_ENQUIRY.ordinal -> openAddEnquiry(
                                it.second
                            )

                            SignUpsViewModel.ContactAction.CALL.ordinal -> callStudent(it.second)
                            SignUpsViewModel.ContactAction.SMS.ordinal -> smsStudent(it.second)
                        }
                    }
                }

                ResourceStatus.ERROR -> dismissProgressDialog()
                ResourceStatus.LOADING -> showProgressDialog()
                else -> {}
            }
        }
    }

    /**
     * Both options set filterType, restyle the filter label and icon, clear the search, fetch page
     * one and reset the selection, then close the sheet. The search is cleared before the fetch so
     * the request carries no query and paging works again.
     */
    private fun setupFilterSheet() {
        filterBottomSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(
            R.layout.layout_bottom_sheet_2_radio_buttons,
            null
        )
        val tvHeader: TextView = view.findViewById(R.id.tv_header)
        val radioGroup: RadioGroup = view.findViewById(R.id.radio_group)
        allRadioButton = view.findViewById(R.id.radio_btn_zero)
        val rbNewSignUps: RadioButton = view.findViewById(R.id.radio_btn_one)
        tvHeader.text = getString(R.string.filter)
        allRadioButton?.setText(R.string.all_app_downloads)
        rbNewSignUps.setText(R.string.new_app_downloads)

        // The filter icon shows an accent variant only for filter 1.
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.radio_btn_zero -> {
                    filterType = 0
                    binding.tvFilter.setTextColor(
                        ContextCompat.getColor(
                            this,
                            co.valmera.app.R.color.colorSecondaryText
                        )
                    )
                    binding.ivFilter.setImageDrawable(
                        CollectionUtils.getDrawable(
                            co.valmera.app.R.drawable.ic_filter_outline,
                            this
                        )
                    )
                    clearSearch()
                    viewModel.fetchSignUps(true, filterType, null)
                    resetFilters()
                }

                R.id.radio_btn_one -> {
                    filterType = 1
                    binding.tvFilter.setTextColor(
                        ContextCompat.getColor(
                            this,
                            co.valmera.app.R.color.colorPrimary
                        )
                    )
                    binding.ivFilter.setImageDrawable(
                        CollectionUtils.getDrawable(
                            co.valmera.app.R.drawable.ic_filter_green_dot_color_blue,
                            this
                        )
                    )
                    clearSearch()
                    viewModel.fetchSignUps(true, filterType, null)
                    resetFilters()
                }
            }
            filterBottomSheet?.dismiss()
        }

        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            filterBottomSheet?.dismiss()
        }
        filterBottomSheet?.setContentView(view)

    }

    /**
     * Used after an add succeeds; the order makes the fetch run with no query and with selection
     * already cleared.
     */
    private fun refreshList() {
        resetFilters()
        clearSearch()
        viewModel.fetchSignUps(true, filterType, null)
    }

    /**
     * Returns early when the view model has no help videos. The first video with the app-downloads
     * type is kept; the entry is shown only if one is found and the user is authenticated.
     */
    private fun setupHelpVideo() {
    val videos = viewModel.getHelpVideos() ?: return
    helpVideo = videos.firstOrNull { it?.type == AppConstants.HelpVideoType.APP_DOWNLOADS.value }

    when {
        helpVideo != null && viewModel.isAuthenticated() -> {
            binding.helpVideoLayout.root.visibility = View.VISIBLE
            binding.helpVideoLayout.tvHelpVideo.text = helpVideo?.buttonText
        }
        else -> {
            binding.helpVideoLayout.root.visibility = View.GONE
        }
    }

    // The click is ignored when no video was found, though the layout is hidden in that case
    // anyway.
    binding.helpVideoLayout.root.setOnClickListener {
        helpVideo?.let { video ->
            DeeplinkHandler.DeeplinkLauncher.open(this, video)
        }
    }
}

    private fun setupSearchView() {
        binding.searchLayout.searchView.findViewById<View>(R.id.search_plate)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.white));

        // Opening the search field hides the title container and closing it shows it again;
        // returning false from close lets the SearchView collapse as usual.
        binding.searchLayout.searchView.setOnSearchClickListener {
            binding.searchLayout.searchContainer.visibility = View.GONE
        }

        binding.searchLayout.searchView.setOnCloseListener {
            binding.searchLayout.searchContainer.visibility = View.VISIBLE
            return@setOnCloseListener false
        }

        binding.searchLayout.searchView.setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            // Returning false leaves submit to SearchView's default handling; searching is driven
            // only by text changes.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Debounce typing: restart the delayed search on every change
                searchJob?.cancel()
                // Each keystroke restarts the 500 ms wait, so only text left unchanged for half a
                // second reaches searchStudents; isActive skips a job that was cancelled during
                // the wait.
                searchJob = lifecycleScope.launch {
                    delay(500)
                    if (isActive) searchStudents(newText)
                }
                return true
            }
        })
    }
}
