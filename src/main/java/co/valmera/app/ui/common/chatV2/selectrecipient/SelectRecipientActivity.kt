/*
 * Lets the user pick chat recipients for one of four flows chosen by the "extra_type" extra: a
 * single conversation, a broadcast, a new group, or adding people to an existing group. onCreate
 * reads the intent extras, builds the views and subscribes a debounced search stream. It then asks
 * the presenter for filter options and the first page of users, which come back through
 * onFiltersLoadedForView and onUsersLoadedForView. Filter choices live in four id-keyed maps whose
 * key sets go with every fetchUsers call. The next button sends the selection to
 * CreateBroadcastActivity (request 101), CreateGroupActivity (request 100) or
 * presenter.updateGroupChat, and onActivityResult restores any returned selection into the
 * adapter.
 */
package co.valmera.app.ui.common.chatV2.selectrecipient

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import jc.ViewUtils
import co.valmera.app.databinding.ActivitySelectRecipientBinding
import utils.AppConstants
import u9.CourseDetailView
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.filters.AppDownloads
import co.valmera.app.data.model.chatV2.filters.FiltersData
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.chat.chatwindow.RecipientFilterDialog
import co.valmera.app.ui.common.chatV2.createBroadcast.CreateBroadcastActivity
import co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Receives the presenter's callbacks through CourseDetailView: onFiltersLoadedForView,
 * onUsersLoadedForView and finishWithResult.
 */
class SelectRecipientActivity : BaseActivity(), CourseDetailView {

    /**
     * Set from chatType in onCreate and applied to the action bar in setupToolbar.
     */
    private var toolbarTitle: String? = null

    /**
     * Becomes true in onFiltersLoadedForView; until then a filter button tap asks for the
     * recipients again instead of opening the sheet.
     */
    private var filtersLoaded = false
    /**
     * Found in setupSearch; its text is sent as the search query in every fetchUsers call.
     */
    private var searchEditText: EditText? = null
    /**
     * Built only once filter data has arrived; while null, showFilterSheet and the result
     * forwarding at the end of onActivityResult do nothing.
     */
    private var filterSheet: RecipientFilterDialog? = null
    private var selectAllMenuItem: MenuItem? = null
    /**
     * Broadcast "select all" mode: when true the send count is totalUsers minus deselected users,
     * and no explicit selected list is sent.
     */
    private var allSelected: Boolean = false
    /**
     * Mirrors the adapter's select-all state as reported through onSelectAllChanged; it decides
     * the menu title.
     */
    private var selectAllActive: Boolean = false
    /**
     * When true the filter button is hidden.
     */
    private var isCourseChat = false

    private lateinit var binding: ActivitySelectRecipientBinding

    @Inject
    lateinit var presenter: SelectRecipientPresenter<CourseDetailView>

    /**
     * Taken from the loaded filter data and handed to the filter dialog.
     */
    private var appDownloads: AppDownloads? = null
    /**
     * Subscription to the debounced search stream; disposed in onDestroy.
     */
    private var searchDisposable: Disposable? = null
    /**
     * Receives each trimmed search text from the text watcher.
     */
    private var searchSubject: PublishSubject<String>? = null

    private var adapter: RecipientAdapter? = null
    /**
     * Sent with every fetchUsers call and with updateGroupChat; the single-chat tap uses the
     * user's own conversationId instead.
     */
    private var conversationId: String? = null

    /**
     * Seeded from the "extra_selected_items" extra and given to the adapter as its starting user
     * list.
     */
    private var selectedChatUsers = ArrayList<ChatUser>()
    /**
     * Filter options shown in the sheet, one list per filter kind.
     */
    private var recipientTypes = ArrayList<UserType>()
    private var batchTypes = ArrayList<UserType>()
    private var courseTypes = ArrayList<UserType>()
    private var appDownloadTypes = ArrayList<UserType>()
    /**
     * Chosen filter entries keyed by id; their key sets narrow each fetchUsers call and are sent
     * to the broadcast screen as id lists.
     */
    private var recipientsHash = HashMap<Int, UserType>()
    private var batchesHash = HashMap<Int, UserType>()
    private var coursesHash = HashMap<Int, UserType>()
    private var appDownloadsHash = HashMap<Int, UserType>()
    /**
     * One of "start_a_conversation", "broadcast", "start_group_chat" or "update_group_chat"; the
     * default is the single-recipient flow.
     */
    private var chatType = "start_a_conversation"
    private var groupName: String? = ""
    /**
     * Total user count from the last page load; -1 until the first load arrives.
     */
    private var totalUsers = -1
    /**
     * Cap on recipients from the last page load; -1 means no cap, and every check skips the limit
     * in that case.
     */
    private var maxRecipients = -1
    /**
     * Message and attachments carried through to the broadcast screen and refreshed from its
     * result.
     */
    private var attachments: ArrayList<Attachment>? = ArrayList()
    private var message: String? = ""

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySelectRecipientBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must run before any presenter use below, such as fetchRecipients, fetchUsers and the
        // presenter checks in setupButtons.
        injectDependencies()

        if (intent.hasExtra("extra_selected_items")) {
            // Copies the parcelable list into a new ArrayList so later changes here stay separate
            // from the intent's list.
            selectedChatUsers =
                ArrayList(intent.getParcelableArrayListExtra<ChatUser>("extra_selected_items"))
        }

        if (intent.hasExtra("extra_message")) {
            message = intent.getStringExtra("extra_message")
        }

        if (intent.hasExtra("extra_attachment")) {
            attachments = intent.getParcelableArrayListExtra("extra_attachment")
        }

        if (intent.hasExtra("PARAM_CONVERSATION_ID")) {
            conversationId = intent.getStringExtra("PARAM_CONVERSATION_ID")
        }
        if (intent.hasExtra("extra_title")) {
            toolbarTitle = intent.getStringExtra("extra_title")
        }
        if (intent.hasExtra("extra_type")) {
            chatType = intent.getStringExtra("extra_type").orEmpty()
        }
        if (intent.hasExtra("extra_is_course_chat")) {
            isCourseChat = intent.getBooleanExtra("extra_is_course_chat", false)
        }

        // Every flow other than the single conversation shows a selected-count label, starting at
        // the zero text.
        if (chatType != "start_a_conversation") {
            binding.selectedCountText.visibility = View.VISIBLE
            val string = getString(R.string.selected_zero_caps)
            val task = String.format(Locale.getDefault(), string)
            binding.selectedCountText.text = task
        }

        // Picks the title from chatType; an unknown type falls back to the plural recipients
        // title.
        toolbarTitle = when (chatType) {
            "broadcast" -> getString(R.string.select_recipients)
            "start_group_chat" -> getString(R.string.add_participants)
            "update_group_chat" -> getString(R.string.add_participants)
            "start_a_conversation" -> getString(R.string.select_recipient)
            else -> getString(R.string.select_recipients)
        }

        setupToolbar()
        // Created before setupSearch and before the subscription below, so keystrokes have a
        // stream to push into.
        searchSubject = PublishSubject.create()
        setEmptyState(false)
        setupRecyclerView()
        setupSearch()
        setupButtons()

        // Debounce waits for 750 ms of quiet: typing "ab" and then "abc" within that window
        // triggers a single fetch for "abc". Results are observed on the main thread, where
        // fetchConnections calls the presenter.
        searchDisposable = searchSubject
            ?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(fetchConnections, ErrorLogger)

        // Asks for filter data up front so the filter sheet can be built before the user taps the
        // button.
        if (!filtersLoaded) {
            presenter.fetchRecipients(false, null, null)
        }

        // First page load with refresh set and empty filter sets. setupSearch ran earlier, so the
        // query is the field's text; a null field would send the string "null".
        presenter.fetchUsers(
            conversationId,
            true,
            searchEditText?.text.toString(),
            hashSetOf(),
            hashSetOf(),
            hashSetOf(),
            hashSetOf()
        )
        // For a broadcast deep link, marks the users passed in the intent as selected; the adapter
        // already exists at this point.
        if (intent.hasExtra("broadcast_deeplink")) {
            applyIntentSelection()
        }
    }

    /**
     * Runs for each debounced query with a fresh page. The filter keys are copied into new
     * HashSets, so later edits to the maps leave the request's sets alone.
     */
    private val fetchConnections: (String) -> Unit = {
        presenter.fetchUsers(
            conversationId, true, it, HashSet(batchesHash.keys),
            HashSet(coursesHash.keys), HashSet(appDownloadsHash.keys), HashSet(recipientsHash.keys)
        )
    }

    /**
     * Error consumer for the search stream; it only prints the stack trace.
     */
    private object ErrorLogger : (Throwable) -> Unit {
        override fun invoke(error: Throwable) {
            error.printStackTrace()
        }
    }

    /**
     * invalidateOptionsMenu in onSelectAllChanged and onUsersLoadedForView leads back here, so the
     * title follows selectAllActive.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater: MenuInflater = menuInflater
        menuInflater.inflate(R.menu.menu_single_option, menu)
        selectAllMenuItem = menu.findItem(R.id.option_1)
        selectAllMenuItem?.title =
            if (selectAllActive) getString(R.string.unselect_all_caps) else getString(R.string.select_all_caps)
        return true
    }

    /**
     * Completing the subject and disposing the subscription keeps a pending debounced query from
     * calling the presenter after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        searchSubject?.onComplete()
        if (searchDisposable?.isDisposed == false) searchDisposable?.dispose()
    }

    /**
     * The home arrow acts as back, and option_1 is the select-all toggle.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            R.id.option_1 -> {
                toggleSelectAll()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The select-all item is shown only for broadcast, matched without regard to case.
        menu?.findItem(R.id.option_1)?.isVisible = chatType.equals("broadcast", true)
        return true
    }

    fun injectDependencies() {
        getAppComponent().inject(this)
        presenter.attachView(this)
    }

    /**
     * Installs the binding's toolbar as the action bar with a back arrow and the title chosen in
     * onCreate.
     */
    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = toolbarTitle
    }

    /**
     * Builds a userId-to-user map from the intent selection, where a repeated userId keeps the
     * last entry. It passes the map to the adapter as both current and previous selection, along
     * with allSelected, which is still false when onCreate calls this.
     */
    fun applyIntentSelection() {
        val selectedMap = HashMap<Int, ChatUser>()
        val selected =
            ArrayList(intent.getParcelableArrayListExtra<ChatUser>("extra_selected_items"))

        if (intent.hasExtra("extra_message")) {
            message = intent.getStringExtra("extra_message")
        }

        selected.forEach { selectedMap[it.userId] = it }
        adapter?.setSelectedUsers(selectedMap)
        adapter?.setPreviousSelection(selectedMap)
        adapter?.setAllSelected(allSelected)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Every text change pushes the trimmed text into the search subject; the fetch happens only
     * after the debounce.
     */
    fun setupSearch() {
        searchEditText = findViewById(R.id.et_search)
        searchEditText?.hint = getString(R.string.search_by_name_or_number)
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchSubject?.onNext(s.toString().trim())
            }
            override fun afterTextChanged(s: Editable) = Unit
        })
    }

    fun setupButtons() {
        // Hides the filter button when filtering is not disabled and either filter support is
        // missing or the presenter's filter data already holds user types or batches; course chats
        // hide it too.
        if (!presenter.isFilteringDisabled() && (!presenter.hasFilterSupport() ||
                    !ViewUtils.isEmpty(presenter.filterData.userTypes) ||
                    !ViewUtils.isEmpty(presenter.filterData.batches))
        ) {
            binding.filterButton.visibility = View.GONE
        }

        if (isCourseChat) {
            binding.filterButton.visibility = View.GONE
        }

        // The first tap before filters arrive only requests them, so the sheet opens on a later
        // tap.
        binding.filterButton.setOnClickListener {
            if (!filtersLoaded) {
                presenter.fetchRecipients(false, null, null)
            } else {
                showFilterSheet()
            }
        }

        // Updating an existing group finishes on this button, so it reads "done"; the other flows
        // read "next".
        binding.nextButton.text =
            if (chatType == "update_group_chat") getString(R.string.done) else getText(R.string.label_next)
        binding.nextButton.setOnClickListener {
            // Broadcast skips the selection-size check here because its own count check follows.
            if (adapter!!.selectedUsers().size > 0 || chatType == "broadcast") {
                if (chatType == "broadcast") {
                    // With "select all" only the deselected users are subtracted from the total
                    val selectedCount = if (allSelected)
                        // Example: with select all on, 120 total users and 5 deselected give 115.
                        // Without it, 10 selected items and 2 unselected give 8.
                        totalUsers - (adapter?.unselectedUsers()?.size ?: 0)
                    else
                        (adapter?.selectedItems()?.size ?: 0) - (adapter?.unselectedUsers()?.size
                            ?: 0)
                    // A count of zero or less stops the flow with a toast.
                    if (selectedCount <= 0) {
                        Toast.makeText(
                            this,
                            getString(R.string.select_recipients),
                            Toast.LENGTH_LONG
                        ).show()
                        return@setOnClickListener
                    }
                    val intent = Intent(this, CreateBroadcastActivity::class.java)
                    val selectedList = arrayListOf<Any>()
                    // In select-all mode the selected list stays empty; the receiver gets the
                    // flag, the unselected list and the count instead.
                    if (!allSelected) adapter?.selectedItems()?.values?.let { selectedList.addAll(it) }
                    val unselectedList = arrayListOf<Any>()
                    adapter?.unselectedUsers()?.values?.let { unselectedList.addAll(it) }
                    val batchList = arrayListOf<Any>()
                    // Filter ids are copied into plain lists so they can be put into the intent as
                    // serializable extras.
                    for (item in batchesHash.keys) batchList.add(item)
                    val coursesList = arrayListOf<Any>()
                    for (item in coursesHash.keys) coursesList.add(item)
                    val userIdList = arrayListOf<Any>()
                    for (item in recipientsHash.keys) userIdList.add(item)
                    val downloadList = arrayListOf<Any>()
                    for (item in appDownloadsHash.keys) downloadList.add(item)
                    intent.putExtra("PARAM_SELECTED_LIST", selectedList)
                    intent.putExtra("PARAM_UNSELECTED_LIST", unselectedList)
                    intent.putExtra("PARAM_IS_ALL_SELECTED", allSelected)
                    intent.putExtra("PARAM_SELECTED_COUNT", selectedCount)
                    intent.putExtra("PARAM_BATCH_IDS", batchList)
                    intent.putExtra("PARAM_COURSE_IDS", coursesList)
                    intent.putExtra("PARAM_USER_IDS", userIdList)
                    intent.putExtra("PARAM_APPDOWNLOADS_IDS", downloadList)
                    intent.putExtra("extra_message", message)
                    intent.putExtra("extra_attachment", attachments)
                    // The result comes back to onActivityResult under request 101.
                    startActivityForResult(intent, 101)
                } else if (chatType == "start_group_chat") {
                    // When the presenter requires a minimum, fewer than 2 selected users stops
                    // group creation with a toast.
                    if (presenter.requiresMinimumParticipants() && (adapter?.selectedUsers()?.size
                            ?: 0) < 2
                    ) {
                        showToast(getString(R.string.we_need_atleast_3_participants_in_gp))
                        return@setOnClickListener
                    }
                    // Example: with maxRecipients 50, selecting 51 users shows the limit toast and
                    // stops.
                    if (maxRecipients != -1 && (adapter?.selectedUsers()?.size ?: 0) > maxRecipients) {
                        showToast(
                            getString(
                                R.string.max_recipientAllowed_participants_in_gp,
                                maxRecipients
                            )
                        )
                        return@setOnClickListener
                    }
                    // UI type 1, the selection and any group name from an earlier round go to
                    // group creation; the result returns under request 100.
                    val intent = Intent(this, CreateGroupActivity::class.java)
                    intent.putExtra("PARAM_UI_TYPE", 1)
                    intent.putExtra("PARAM_PARTICIPANT_LIST", adapter?.selectedUsers())
                    intent.putExtra("PARAM_GROUP_NAME", groupName)
                    startActivityForResult(intent, 100)
                } else if (chatType == "update_group_chat") {
                    // Adds the selected users straight to the existing conversation, passing the
                    // YES flag value; the presenter handles the outcome.
                    presenter.updateGroupChat(
                        conversationId,
                        adapter?.selectedUsers(),
                        AppConstants.FlagValue.YES.value
                    )
                }
            } else {
                Toast.makeText(this, getString(R.string.select_recipients), Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * Does nothing until onFiltersLoadedForView has built the sheet.
     */
    fun showFilterSheet() {
        filterSheet?.show(supportFragmentManager, "FILTER_BOTTOM_SHEET")
    }

    /**
     * If the adapter is not already all-selected, allSelected becomes the opposite of
     * selectAllActive and the change goes through updateSelectAll. Otherwise only the adapter is
     * toggled and allSelected keeps its value.
     */
    fun toggleSelectAll() {
        if (adapter?.isAllSelected() != true) {
            allSelected = !selectAllActive
            updateSelectAll(allSelected)
        } else {
            adapter?.setSelectAll(!selectAllActive)
        }
    }

    /**
     * The title is chosen from selectAllActive as it stood before the adapter change, then the
     * adapter applies the new mode.
     */
    fun updateSelectAll(selectAll: Boolean) {
        if (selectAllActive) {
            binding.toolbar.menu.findItem(R.id.option_1).title = getString(R.string.unselect_all_caps)
        } else {
            binding.toolbar.menu.findItem(R.id.option_1).title = getString(R.string.select_all_caps)
        }
        adapter?.setSelectAll(selectAll)
    }

    fun setupRecyclerView() {
        // The second argument turns on multi-select for every flow except the single conversation.
        adapter = RecipientAdapter(
            this,
            !chatType.equals("start_a_conversation", ignoreCase = true),
            chatType
        )
        adapter?.setUsers(selectedChatUsers)
        adapter?.setListener(object : RecipientAdapter.RecipientListener {
            override fun onUserClicked(user: ChatUser) {
                // The single-recipient tap opens the chat only when camera permission is granted;
                // otherwise it requests the presenter's permission list under request code 1.
                if (isPermissionGranted("android.permission.CAMERA")) {

                    //Open chat screen
                    val participant = DbParticipant()
                    // Copies name, id and image into a DbParticipant for the chat window.
                    participant.name = user.name
                    participant.userId = user.userId
                    participant.imageUrl = user.imageUrl

                    val intent = Intent(
                        this@SelectRecipientActivity,
                        ChatWindowActivity::class.java
                    )
                    intent.putExtra("Participant_Parcel", participant)
                    intent.putExtra("PARAM_CONVERSATION_ID", user.conversationId)
                    startActivity(intent)
                    // Finishing removes this picker, so back from the chat does not return here.
                    finish()

                } else {
                    requestPermissionsLegacy(
                        1,
                        *presenter.getPermissionRequests("android.permission.CAMERA")
                    )
                }
            }

            // Example: 3 selected with a cap of 50 fills the capped label with 3 and 50; without a
            // cap only the 3 is shown.
            override fun onCountChanged(size: Int) {
                if (chatType != "start_a_conversation") {
                    if (maxRecipients != -1) {
                        val string = getString(R.string.selected_size_recipientAllowed)
                        val task = String.format(Locale.getDefault(), string, size, maxRecipients)
                        binding.selectedCountText.text = task
                    } else {
                        val string = getString(R.string.selected_size)
                        val task = String.format(Locale.getDefault(), string, size)
                        binding.selectedCountText.text = task
                    }
                }
            }

            // Keeps selectAllActive in step with the adapter and rebuilds the menu so the title
            // changes.
            override fun onSelectAllChanged(isSelected: Boolean) {
                selectAllActive = isSelected
                invalidateOptionsMenu()
            }
        })

        binding.recyclerView.layoutManager = LinearLayoutManager(this@SelectRecipientActivity)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Last visible position plus one: with 20 items and position 19 visible, this is
                // 20 and equals the item count.
                val totalItemCount = linearLayoutManager.findLastVisibleItemPosition() + 1
                val adapter = recyclerView.adapter
                // Load the next page once the last item becomes visible
                if (adapter != null && totalItemCount == adapter.itemCount) {
                    // Loads the next page only when no search is running and more pages remain, so
                    // repeated scroll events do not fetch the same page twice.
                    if (!presenter.isSearchInProgress() && presenter.hasMorePages()) {
                        // Refresh is false here, so the adapter appends the page instead of
                        // replacing the list.
                        presenter.fetchUsers(
                            conversationId, false, searchEditText?.text.toString(),
                            HashSet(batchesHash.keys), HashSet(coursesHash.keys),
                            HashSet(appDownloadsHash.keys), HashSet(recipientsHash.keys)
                        )
                    }
                }
            }
        })
    }

    /**
     * The empty view is shown only when show is true.
     */
    fun setEmptyState(show: Boolean) {
        binding.emptyView.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Appends the loaded lists to the option lists and builds the filter dialog with the same map
     * instances this activity holds.
     */
    override fun onFiltersLoadedForView(isToUpdateFilters: Boolean, filtersData: FiltersData) {
        filtersLoaded = true
        val data = filtersData.data
        if (data?.userType?.userTypeList != null) {
            recipientTypes.addAll(data.userType?.userTypeList ?: arrayListOf())
        }
        if (data?.batchData?.batchesList != null) {
            batchTypes.addAll(data.batchData?.batchesList ?: arrayListOf())
        }
        if (data?.courseData?.coursesList != null) {
            courseTypes.addAll(data.courseData?.coursesList ?: arrayListOf())
        }
        appDownloads = data?.appDownloads
        filterSheet = RecipientFilterDialog(
            recipientTypes,
            batchTypes,
            courseTypes,
            appDownloads,
            recipientsHash,
            batchesHash,
            coursesHash,
            appDownloadsHash
        )
    }

    override fun onUsersLoadedForView(
        isRefreshing: Boolean,
        users: ArrayList<ChatUser>,
        totalCount: Int,
        maxRecipientAllowed: Int,
        isApply: Boolean
    ) {
        // Stores the total and cap from every page, so later checks and labels use the latest
        // values.
        totalUsers = totalCount
        maxRecipients = maxRecipientAllowed
        // Tells the adapter whether a non-blank search is active.
        adapter?.setSearchActive(!TextUtils.isEmpty(searchEditText?.text.toString().trim()))
        val userCount = totalUsers
        // In multi-select flows the info layout is revealed once, on the first load while it is
        // still hidden, and shows the cap text and "0 of max" when a cap exists.
        if (binding.selectionInfoLayout.visibility == View.GONE && !chatType.equals(
                "start_a_conversation",
                ignoreCase = true
            )
        ) {
            binding.selectionInfoLayout.visibility = View.VISIBLE
            if (maxRecipientAllowed != -1) {
                binding.maxRecipientsText.visibility = View.VISIBLE
                binding.maxRecipientsText.text =
                    getString(R.string.max_recipientAllowed_participants_in_gp, maxRecipientAllowed)
                val string = getString(R.string.selected_size_recipientAllowed)
                val task = String.format(Locale.getDefault(), string, 0, maxRecipientAllowed)
                binding.selectedCountText.text = task
            } else {
                binding.maxRecipientsText.visibility = View.GONE
            }
        } else if (chatType == "start_a_conversation") {
            if (userCount != -1) {
                binding.selectedCountText.visibility = View.VISIBLE
                if (maxRecipientAllowed != -1) {
                    val string = binding.selectedCountText.context.getString(R.string.users_size_recipientAllowed)
                    val task = String.format(Locale.getDefault(), string, userCount, maxRecipientAllowed)
                    binding.selectedCountText.text = task
                } else {
                    binding.maxRecipientsText.visibility = View.GONE
                    val string = binding.selectedCountText.context.getString(R.string.users_size)
                    val task = String.format(Locale.getDefault(), string, userCount)
                    binding.selectedCountText.text = task
                }
            }
        }
        // Drops users flagged as already added, so they cannot be picked again.
        val users = ArrayList(
            users.filter { item: ChatUser -> !item.isAdded })
        adapter?.updateUsers(isRefreshing, users)
        // The empty view follows the adapter's item count after the update, and the info layout is
        // hidden when there are no items.
        setEmptyState((adapter?.itemCount ?: 0) <= 0)
        if (adapter?.itemCount == 0) {
            binding.selectionInfoLayout.visibility = View.GONE
        }

        // On non-refresh loads the broadcast label shows the total user count, and the adapter is
        // refreshed.
        if (!isRefreshing) {
            if (chatType.equals("broadcast", ignoreCase = true)) {
                val string = getString(R.string.users_size)
                val task = String.format(Locale.getDefault(), string, userCount)
                binding.selectedCountText.text = task
            }
            adapter?.refresh()
        }
        // A load triggered by applying filters clears the selection and select-all state, since
        // the earlier picks may not match the new result set.
        if (isApply) {
            adapter?.clearSelection()
            selectAllActive = false
            allSelected = false
            invalidateOptionsMenu()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Result from group creation: a returned selection map and group name are restored for
            // another round, while "extra_result_intent" means the flow finished, so this screen
            // closes too.
            100 -> {
                if (resultCode == RESULT_OK && data != null) {
                    if (data.hasExtra("extra_selected_items")) {
                        // The extra is cast straight to the map type, so it must hold a
                        // userId-to-ChatUser HashMap.
                        adapter?.setSelectedUsers(data.getSerializableExtra("extra_selected_items") as HashMap<Int, ChatUser>)
                        if (data.hasExtra("PARAM_GROUP_NAME")) {
                            groupName = data.getStringExtra("PARAM_GROUP_NAME")
                        }
                        adapter?.notifyDataSetChanged()
                    } else if (data.hasExtra("extra_result_intent")) {
                        finishWithResult()
                    }
                }
            }

            101 -> {
                if (resultCode == RESULT_OK && data != null) {
                    if (data.hasExtra("extra_selected_items")) {
                        val selectedList: ArrayList<ChatUser>?
                        val unselectedList: ArrayList<ChatUser>?
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            selectedList = data.getParcelableArrayListExtra(
                                "extra_selected_items",
                                ChatUser::class.java
                            )
                            unselectedList = data.getParcelableArrayListExtra(
                                "extra_unselected_items",
                                ChatUser::class.java
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            selectedList =
                                data.getSerializableExtra("extra_selected_items") as? ArrayList<ChatUser>
                            @Suppress("DEPRECATION")
                            unselectedList =
                                data.getSerializableExtra("extra_unselected_items") as? ArrayList<ChatUser>
                        }
                        // Restores select-all mode and the message and attachments as edited on
                        // the broadcast screen.
                        allSelected = data.getBooleanExtra("extra_is_all_selected", false)
                        if (data.hasExtra("extra_message")) {
                            message = data.getStringExtra("extra_message")
                        }

                        if (data.hasExtra("extra_attachment")) {
                            attachments = data.getParcelableArrayListExtra("extra_attachment")
                        }

                        // Rebuilds the id-keyed selected and unselected maps and pushes them into
                        // the adapter, so the list shows the state the broadcast screen returned.
                        val selectedMap = HashMap<Int, ChatUser>()
                        val unselectedMap = HashMap<Int, ChatUser>()
                        selectedList?.forEach {
                            selectedMap[it.userId] = it
                        }
                        unselectedList?.forEach {
                            unselectedMap[it.userId] = it
                        }
                        adapter?.setSelectedUsers(selectedMap)
                        adapter?.setPreviousSelection(selectedMap)
                        adapter?.setUnselectedUsers(unselectedMap)
                        adapter?.setAllSelected(allSelected)
                        adapter?.notifyDataSetChanged()
                    } else if (data.hasExtra("extra_result_intent")) {
                        finishWithResult()
                    }
                }
            }
        }
        // Every result, whatever its request code, is also passed to the filter sheet.
        filterSheet?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Signals success to the caller with an empty result intent and closes.
     */
    override fun finishWithResult() {
        setResult(RESULT_OK, Intent())
        finish()
    }

    /**
     * Replaces the filter lists and maps with the ones chosen in the filter dialog, then reloads
     * from the first page with the apply flag set, which clears the selection in
     * onUsersLoadedForView.
     */
    fun updateFilterLists(
        recipientsList: List<UserType>,
        batchesList: List<UserType>,
        coursesList: List<UserType>,
        appDownloadsList: List<UserType>,
        recipientsHash: HashMap<Int, UserType>,
        batchesHash: HashMap<Int, UserType>,
        coursesHash: HashMap<Int, UserType>,
        appDownloadsHash: HashMap<Int, UserType>
    ) {
        // The incoming lists are cast to ArrayList and stored directly.
        this.recipientTypes = recipientsList as ArrayList<UserType>
        this.batchTypes = batchesList as ArrayList<UserType>
        this.courseTypes = coursesList as ArrayList<UserType>
        this.recipientsHash = recipientsHash
        this.batchesHash = batchesHash
        this.coursesHash = coursesHash
        appDownloadTypes = appDownloadsList as ArrayList<UserType>
        this.appDownloadsHash = appDownloadsHash

        // The parameters shadow the fields of the same name, but they are the same map objects
        // just stored, so the fetch uses the new filters.
        presenter.fetchUsers(
            conversationId,
            true,
            searchEditText?.text.toString(),
            HashSet(batchesHash.keys),
            HashSet(coursesHash.keys),
            HashSet(appDownloadsHash.keys),
            HashSet(recipientsHash.keys),
            true
        )
    }

    companion object
}
