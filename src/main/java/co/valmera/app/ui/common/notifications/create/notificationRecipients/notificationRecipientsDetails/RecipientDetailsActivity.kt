/*
 * Shows a list of batches or courses and lets the user either tick several of them or, in picker
 * mode, choose exactly one. onCreate reads the intent, attaches the presenter and builds the UI.
 * The presenter later calls showRecipients, which builds the adapter and restores earlier ticks
 * from intent extras. The adapter's select callback keeps the selectedRecipients and
 * unselectedRecipients maps and the select-all label in step. submitSelection sends either the two
 * maps and the all-selected flag, or a single picked value and name, back to the caller.
 */
package co.valmera.app.ui.common.notifications.create.notificationRecipients.notificationRecipientsDetails

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.notifications.NotificationRecipientsModel
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.RecipientsAdapter
import recipients.MvpPresenter
import recipients.RecipientsView
import javax.inject.Inject
import co.valmera.app.databinding.RecipientDetailsBinding
import utils.AppConstants

class RecipientDetailsActivity : BaseActivity(), RecipientsView {
    companion object {}

    /**
     * Created only in showRecipients and only for a non-empty list, so every other use checks
     * isInitialized first.
     */
    lateinit var adapter: RecipientsAdapter
    private lateinit var binding: RecipientDetailsBinding
    private var searchLayout: LinearLayout? = null
    /**
     * Picker mode turns rows into radio rows, hides select-all and returns one value instead of
     * the recipient maps.
     */
    private var isUsedAsPicker = false
    /**
     * Holds the picked row's value in picker mode; while it stays INVALID, submitSelection shows a
     * toast instead of returning.
     */
    private var selectedValue: Int = AppConstants.FlagValue.INVALID.value
    private var selectedRecipientName: String? = null
    /**
     * Both maps are keyed by RecipientModel.value; each callback branch removes the key from one
     * map before adding it to the other, so one change never leaves a value in both.
     */
    var selectedRecipients = HashMap<Int, RecipientModel>()
    var unselectedRecipients = HashMap<Int, RecipientModel>()
    /**
     * 1 means everything is selected and 0 means it is not; it is sent back as PARAM_ALL_SELECTED
     * and passed to adapter.setAllSelected.
     */
    var allSelected: Int = 0

    /**
     * Filled by attachPresenter, so it must not be used before that call.
     */
    @Inject
    lateinit var presenter: MvpPresenter<RecipientsView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = RecipientDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Stays null when PARAM_RECIPIENT_TYPE is missing, and the activity then finishes without
        // a presenter or UI.
        var receivedRecipientType: String? = null
        if (intent.hasExtra("IS_USED_AS_PICKER")) {
            isUsedAsPicker = intent?.getBooleanExtra("IS_USED_AS_PICKER", false) ?: false
        }

        // attachPresenter has to run before setupUi, because setupUi calls
        // presenter.setRecipientType.
        intent.getStringExtra("PARAM_RECIPIENT_TYPE")?.let {
            attachPresenter()
            setupUi(it)
            receivedRecipientType = it
        }

        if (receivedRecipientType == null) {
            finish()
        }
    }

    /**
     * The toolbar's up arrow acts as back, so it leaves without going through submitSelection.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else
            super.onOptionsItemSelected(item)
    }

    override fun showRecipients(recipients: NotificationRecipientsModel, type: String) {
        if (intent.hasExtra("PARAM_SELECTED_ARRAY"))
            // Both maps are rebuilt from the intent on every call, so ticks the caller passed in
            // are restored before rows are marked.
            selectedRecipients = toRecipientMap(intent.getParcelableArrayListExtra("PARAM_SELECTED_ARRAY"))

        if (intent.hasExtra("PARAM_UNSELECTED_ARRAY"))
            unselectedRecipients = toRecipientMap(intent.getParcelableArrayListExtra("PARAM_UNSELECTED_ARRAY"))

        if (intent.hasExtra("PARAM_ALL_SELECTED"))
            allSelected = intent.getIntExtra("PARAM_ALL_SELECTED", 0)

        // An unknown type returns before any adapter exists; `!!` throws if the response has no
        // list for a known type.
        var data: ArrayList<RecipientModel> = when (type) {
            "batch" -> recipients.data?.responseData?.batchData!!
            "course" -> recipients.data?.responseData?.courseData!!
            else -> return
        }

        if (isUsedAsPicker) {
            // In picker mode, earlier selections are dropped, so the screen starts with no row
            // checked.
            selectedRecipients.clear()
            data.forEach { it.type = "radio" }
        }

        // Rows are matched by value. For example, a saved recipient with value 7 checks every row
        // whose value is 7.
        if (selectedRecipients.size > 0) {
            selectedRecipients.values.forEach { selectedRecipient ->
                data.forEachIndexed { index, responseRecipient ->
                    if (selectedRecipient.value == responseRecipient.value)
                        data[index].isSelected = true
                }
            }
        }

        // An empty list leaves the adapter unset, so search, select-all and the title count skip
        // their adapter work.
        if (data.size > 0) {
            adapter = RecipientsAdapter(this, data, object : RecipientsAdapter.RecipientSelectListener {
                // When isAllSelected is true, this callback leaves allSelected and the label alone
                // and only updates the two maps.
                override fun onRecipientSelected(recipient: RecipientModel, isAllSelected: Boolean) {
                    // Recipient Selected
                    if (recipient.isSelected) {
                        if (isUsedAsPicker) {
                            selectedValue = recipient.value
                            selectedRecipientName = recipient.name
                        }
                        unselectedRecipients.remove(recipient.value)
                        selectedRecipients[recipient.value] = recipient

                        // Ticking the last unticked row by hand sets allSelected to 1 and switches
                        // the label to deselect all.
                        if (adapter.isAllSelected() && !isAllSelected) {
                            allSelected = 1
                            updateSelectAllLabel(true)
                        }
                    }
                    // Recipient Unselected
                    else {
                        // Reset selectedValue if unselected by the user
                        if (!recipient.isSelected && selectedValue == recipient.value) {
                            selectedValue = AppConstants.FlagValue.INVALID.value
                            selectedRecipientName = null
                        }
                        selectedRecipients.remove(recipient.value)
                        unselectedRecipients[recipient.value] = recipient

                        // Unticking any single row clears the all-selected state.
                        if (!isAllSelected) {
                            allSelected = 0
                            updateSelectAllLabel(false)
                        }
                    }
                }
            })

            adapter.setCheckboxesVisible(false)
            binding.recyclerViewList.layoutManager = LinearLayoutManager(this)
            binding.recyclerViewList.adapter = adapter

            // Update UI
            if (adapter.isAllSelected()) {
                updateSelectAllLabel(true)
            } else
                updateSelectAllLabel(false)

            updateTitleCount()
        }
    }

    fun submitSelection(type: String) {
        if (isUsedAsPicker) {
            var templateId = intent.getStringExtra("PARAM_TEMPLATE_ID")
            var recipientType = intent.getStringExtra("PARAM_RECIPIENT_TYPE")

            // Without a choice a toast asks for one and the screen stays open; a valid choice goes
            // back to the caller with its value, its name and the template it was picked for.
            when (recipientType) {
                "batch" -> {
                    if (selectedRecipients.size == 0 || selectedValue == AppConstants.FlagValue.INVALID.value)
                        showToastRes(R.string.request_choose_batch)
                    else returnPick(templateId)
                }
                "course" -> {
                    if (selectedRecipients.size == 0 || selectedValue == AppConstants.FlagValue.INVALID.value)
                        showToastRes(R.string.request_choose_course)
                    else returnPick(templateId)
                }
            }
        } else {
            // The multi-select result uses code 143, not RESULT_OK, so the caller must compare
            // against 143.
            val intent = Intent()
            intent.putExtra("PARAM_ALL_SELECTED", allSelected)
            intent.putParcelableArrayListExtra("PARAM_SELECTED_ARRAY", toRecipientList(selectedRecipients))
            intent.putParcelableArrayListExtra("PARAM_UNSELECTED_ARRAY", toRecipientList(unselectedRecipients))
            // type is the recipient type that setupUi bound into the add button's listener.
            intent.putExtra("PARAM_RECIPIENT_TYPE", type)
            setResult(143, intent)
            finish()
        }
    }

    /**
     * Returns the template id from the incoming intent along with the picked value and name, then
     * closes the screen.
     */
    private fun returnPick(templateId: String?) {
        setResult(RESULT_OK, Intent().putExtra("PARAM_TEMPLATE_ID", templateId)
            .putExtra("PARAM_SELECTED_VALUE", selectedValue).putExtra("PARAM_SELECTED_NAME", selectedRecipientName))
        finish()
    }

    /**
     * List order follows HashMap iteration, not the order shown on screen.
     */
    fun toRecipientList(recipientMap: HashMap<Int, RecipientModel>): ArrayList<RecipientModel> {
        return recipientMap.values.toCollection(ArrayList())
    }

    /**
     * A null list gives an empty map. When two entries share a value, the later one replaces the
     * earlier one.
     */
    fun toRecipientMap(recipientList: ArrayList<RecipientModel>?): HashMap<Int, RecipientModel> {
        var map: HashMap<Int, RecipientModel> = HashMap<Int, RecipientModel>()
        if (recipientList == null)
            return map

        recipientList.forEach {
            map[it.value] = it
        }
        return map
    }

    fun attachPresenter() {
        // Injection must come first, because onAttach is called on the injected presenter.
        appComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Opening the search field hides includeToolbarSearch; onSearchClosed shows it again.
     */
    private fun onSearchClicked(view: View) {
        binding.layoutSearch.includeToolbarSearch.visibility = View.GONE
    }

    private fun onSearchClosed(): Boolean {
        binding.layoutSearch.includeToolbarSearch.visibility = View.VISIBLE
        // Returning false lets SearchView run its own close handling as well.
        return false
    }

    private fun onSearchLayoutClick(view: View) {
        expandSearch()
    }

    private fun onAddClick(recipientType: String, view: View) {
        submitSelection(recipientType)
    }

    private fun onSelectAllClick(view: View) {
        // Toggles between 0 and 1. For example, at 1 a tap sets 0, shows the select all label and
        // calls adapter.setAllSelected(0).
        allSelected = if (allSelected == 1) 0 else 1
        updateSelectAllLabel(allSelected == 1)

        if (::adapter.isInitialized)
            adapter.setAllSelected(allSelected)
    }

    fun setupSearchView() {
        binding.layoutSearch.searchView.findViewById<View>(R.id.search_plate).setBackgroundColor(resources.getColor(R.color.white))
        binding.layoutSearch.searchView.setOnSearchClickListener { onSearchClicked(it) }
        binding.layoutSearch.searchView.setOnCloseListener { onSearchClosed() }
        binding.layoutSearch.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            // Empty text is passed to the filter as null. The title count is refreshed after every
            // change, even when no adapter exists.
            override fun onQueryTextChange(newText: String): Boolean {
                if (::adapter.isInitialized) {
                    if (TextUtils.isEmpty(newText))
                        adapter.filter(null)
                    else
                        adapter.filter(newText)
                }
                updateTitleCount()
                return true
            }
        })
    }

    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        // In picker mode, an unknown type leaves the toolbar title unchanged.
        if (isUsedAsPicker) {
            val recipientType = intent.getStringExtra("PARAM_RECIPIENT_TYPE")
            when (recipientType) {
                "batch" -> binding.toolbar.title = resources.getString(R.string.choose_batch)
                "course" -> binding.toolbar.title = resources.getString(R.string.choose_course)
            }
        } else
            binding.toolbar.title = resources.getString(R.string.select_recipients)

        setSupportActionBar(binding.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    fun setupUi(recipientType: String) {
        setupToolbar()
        setupSearchView()

        // Tapping the search layout opens the search field through expandSearch.
        searchLayout = findViewById(R.id.layout_search)
        searchLayout?.setOnClickListener { onSearchLayoutClick(it) }
        presenter.setRecipientType(recipientType)

        if (isUsedAsPicker) {
            when (intent.getStringExtra("PARAM_RECIPIENT_TYPE")) {
                "batch" -> binding.addBtn.text = getString(R.string.add_batch)
                "course" -> binding.addBtn.text = getString(R.string.add_course)
            }
        }

        binding.addBtn.setOnClickListener { onAddClick(recipientType, it) }
        // In picker mode, the select-all view is hidden and gets no click listener.
        if (isUsedAsPicker)
            binding.selectAllTv.visibility = View.GONE
        else
            binding.selectAllTv.setOnClickListener { onSelectAllClick(it) }
    }

    private fun updateSelectAllLabel(selected: Boolean) {
        // The label is never changed in picker mode.
        if (isUsedAsPicker) return
        if (selected)
            binding.selectAllTv.text = getString(R.string.deselect_all)
        else
            binding.selectAllTv.text = getString(R.string.select_all)
    }

    private fun updateTitleCount() {
        // The adapter only exists once a non-empty recipient list has been shown
        if (!::adapter.isInitialized) return
        val recipientType = intent.getStringExtra("PARAM_RECIPIENT_TYPE")

        // The count is the size of adapter.getSelectedList(), and types other than batch or course
        // leave the title unchanged.
        when (recipientType) {
            "batch" -> binding.titleTv.text = getString(
                    R.string.batches_recipientList, adapter.getSelectedList().size)
            "course" -> binding.titleTv.text = getString(
                    R.string.courses_recipientList, adapter.getSelectedList().size)
        }
    }

    fun expandSearch() {
        // Acts only when the field is still collapsed. It hides includeToolbarSearch the same way
        // onSearchClicked does, then opens the field.
        if (binding.layoutSearch.searchView.isIconified) {
            binding.layoutSearch.includeToolbarSearch.visibility = View.GONE
            binding.layoutSearch.searchView.isIconified = false
        }
    }
}
