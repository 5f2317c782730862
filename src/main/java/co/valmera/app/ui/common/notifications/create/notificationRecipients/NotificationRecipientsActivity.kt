/*
 * Lets the user choose notification recipients in three sections (app downloads, batches, courses)
 * and hands the choice back to the calling screen as intent extras. onCreate attaches the
 * presenter and starts a fetch. The presenter answers through showRecipients, which first seeds
 * the selection maps from the launching intent and then builds each section, marking items that
 * are already chosen. Taps in a section move a recipient between its selected and unselected maps.
 * "View all" opens RecipientDetailsActivity, whose result replaces those maps. Done packs the
 * state into the result, and Clear wipes it and fetches again.
 */
package co.valmera.app.ui.common.notifications.create.notificationRecipients

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.notifications.NotificationRecipientsModel
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.notificationRecipientsDetails.RecipientDetailsActivity
import co.valmera.app.databinding.ActivityRecipientsBinding
import db.RecipientsPresenter
import db.RecipientsView
import javax.inject.Inject

/**
 * Implements RecipientsView so the presenter can deliver the fetched data through showRecipients.
 */
class NotificationRecipientsActivity : BaseActivity(), RecipientsView {

    companion object

    /**
     * Selection maps are keyed by RecipientModel.value. The setters are private, so only this
     * class replaces a map, while other code can still read it.
     */
    var selectedBatches = hashMapOf<Int, RecipientModel>()
        private set
    var selectedCourses = hashMapOf<Int, RecipientModel>()
        private set
    var unselectedBatches = hashMapOf<Int, RecipientModel>()
        private set
    var unselectedCourses = hashMapOf<Int, RecipientModel>()
        private set
    /**
     * Holds the one chosen app-downloads recipient, which is returned as a single object rather
     * than a list.
     */
    var appDownloadsModel: RecipientModel = RecipientModel()
    /**
     * These flags change only from the detail screen's result or a reset to 0, and are passed back
     * unchanged in finishWithResult.
     */
    private var allBatchesSelected = 0
    private var allCoursesSelected = 0
    // Set after a reset so the selection passed in the intent is not applied again
    private var isReset = false
    lateinit var batchesAdapter: RecipientsAdapter
    lateinit var coursesAdapter: RecipientsAdapter

    /**
     * Swaps in new empty maps rather than clearing the old ones. isReset stops showRecipients from
     * reapplying the launching intent's selection when this refetch answers.
     */
    private fun resetSelection() {
        selectedBatches = hashMapOf()
        selectedCourses = hashMapOf()
        unselectedBatches = hashMapOf()
        unselectedCourses = hashMapOf()
        appDownloadsModel = RecipientModel()
        allBatchesSelected = 0
        allCoursesSelected = 0
        isReset = true
        presenter.fetchNotificationRecipients()
    }

    /**
     * The list and app-download keys match those that showRecipients reads from the launching
     * intent, so a caller can pass this result back in to reopen the screen with the same choice.
     */
    private fun finishWithResult() {
        val resultIntent = Intent()
        resultIntent.putExtra("PARAM_ALL_BATCHES_SELECTED", allBatchesSelected)
        resultIntent.putExtra("PARAM_ALL_COURSES_SELECTED", allCoursesSelected)
        resultIntent.putParcelableArrayListExtra("PARAM_SELECTED_BATCHES_ARRAY", toList(selectedBatches))
        resultIntent.putParcelableArrayListExtra(
            "PARAM_SELECTED_COURSES_ARRAY",
            toList(selectedCourses)
        )
        resultIntent.putParcelableArrayListExtra(
            "PARAM_UNSELECTED_BATCHES_ARRAY",
            toList(unselectedBatches)
        )
        resultIntent.putParcelableArrayListExtra(
            "PARAM_UNSELECTED_COURSES_ARRAY",
            toList(unselectedCourses)
        )
        resultIntent.putExtra("PARAM_APP_DOWNLOADS_OBJECT", appDownloadsModel)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Copies only the map values, in HashMap iteration order rather than the order items were
     * selected. An empty map gives an empty list.
     */
    private fun toList(map: HashMap<Int, RecipientModel>): ArrayList<RecipientModel> {
        val list = ArrayList<RecipientModel>()
        for ((id, recipientModel) in map) {
            list.add(recipientModel)
        }
        return list
    }

    /**
     * A null list gives an empty map. Duplicate values keep the last entry: values [5, 7, 5] give
     * keys 5 and 7, with 5 mapped to the later item.
     */
    private fun toRecipientMap(list: ArrayList<RecipientModel>?): HashMap<Int, RecipientModel> {
        val recipientMap = hashMapOf<Int, RecipientModel>()
        if (list == null) return recipientMap
        for (recipient in list) {
            recipientMap[recipient.value] = recipient
        }
        return recipientMap
    }

    /**
     * Only the request code and the extras that are present decide what is applied; the result
     * code is not checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) return
        if (requestCode == 143 &&
            data.hasExtra("PARAM_RECIPIENT_TYPE")
        ) {
            when (data.getStringExtra("PARAM_RECIPIENT_TYPE")) {
                "batch" -> {
                    if (data.hasExtra("PARAM_SELECTED_ARRAY")) {
                        // Each extra is applied only when present, so a missing one leaves the
                        // current map as it is. The selected array is read twice: once to rebuild
                        // the map, and once as the list handed to the section's adapter.
                        selectedBatches =
                            toRecipientMap(data.getParcelableArrayListExtra("PARAM_SELECTED_ARRAY"))
                        // Passes the returned list to the adapter's updateList and refreshes the
                        // counts.
                        updateSelectionFromResult(
                            "batch",
                            data.getParcelableArrayListExtra("PARAM_SELECTED_ARRAY")
                        )
                    }
                    if (data.hasExtra("PARAM_UNSELECTED_ARRAY")) {
                        unselectedBatches =
                            toRecipientMap(data.getParcelableArrayListExtra("PARAM_UNSELECTED_ARRAY"))
                    }
                    if (data.hasExtra("PARAM_ALL_SELECTED")) {
                        allBatchesSelected = data.getIntExtra("PARAM_ALL_SELECTED", 0)
                    }
                }
                "course" -> {
                    // Same handling as the batch branch, applied to the course maps and flag.
                    if (data.hasExtra("PARAM_SELECTED_ARRAY")) {
                        selectedCourses =
                            toRecipientMap(data.getParcelableArrayListExtra("PARAM_SELECTED_ARRAY"))
                        updateSelectionFromResult(
                            "course",
                            data.getParcelableArrayListExtra("PARAM_SELECTED_ARRAY")
                        )
                    }
                    if (data.hasExtra("PARAM_UNSELECTED_ARRAY")) {
                        unselectedCourses =
                            toRecipientMap(data.getParcelableArrayListExtra("PARAM_UNSELECTED_ARRAY"))
                    }
                    if (data.hasExtra("PARAM_ALL_SELECTED")) {
                        allCoursesSelected = data.getIntExtra("PARAM_ALL_SELECTED", 0)
                    }
                }
            }
        }
    }

    /**
     * Sends only the current selected list for the type, plus the type itself. The reply arrives
     * in onActivityResult under request code 143. Any type other than batch or course returns
     * without launching anything.
     */
    private fun openRecipientDetails(type: String) {
        val recipientDetailsIntent = Intent(this, RecipientDetailsActivity::class.java)
        when (type) {
            "batch" -> recipientDetailsIntent.putExtra(
                "PARAM_SELECTED_ARRAY",
                toList(selectedBatches)
            )
            "course" -> recipientDetailsIntent.putExtra(
                "PARAM_SELECTED_ARRAY",
                toList(selectedCourses)
            )
            else -> return
        }
        recipientDetailsIntent.putExtra("PARAM_RECIPIENT_TYPE", type)
        startActivityForResult(recipientDetailsIntent, 143)
    }

    private lateinit var binding: ActivityRecipientsBinding
    @Inject lateinit var presenter: RecipientsPresenter<RecipientsView>

    /**
     * The binding must exist before initViews touches the toolbar and button, and injection must
     * come before initViews because it calls the lateinit presenter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecipientsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        injectDependencies()
        initViews()
    }

    /**
     * Reuses a one-item menu and retitles it Clear; choosing it calls resetSelection.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1).title = getString(R.string.clear)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            // After a reset, control falls through to the superclass result instead of returning
            // true.
            R.id.option_1 -> resetSelection()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun injectDependencies() {
        // Injection fills presenter before onAttach registers this activity as its view.
        appComponent.inject(this)
        presenter.onAttach(this)
    }

    private fun initViews() {
        // The fetch is asynchronous from this method's view: sections are built later in
        // showRecipients, not here.
        presenter.fetchNotificationRecipients()
        setupToolbar()
        binding.btnDone.setOnClickListener { finishWithResult() }
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        binding.toolbar.title = getString(R.string.select_recipients)
        setSupportActionBar(binding.toolbar)
        // The non-null assertion relies on setSupportActionBar having been called just above.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Runs after the first fetch and after every Clear. Each intent extra replaces its map only
     * when present and before any reset, so after Clear the sections are rebuilt with empty
     * selections.
     */
    override fun showRecipients(notificationRecipientsModel: NotificationRecipientsModel) {
        if (intent.hasExtra("PARAM_SELECTED_BATCHES_ARRAY") && !isReset) {
            selectedBatches =
                toRecipientMap(intent.getParcelableArrayListExtra("PARAM_SELECTED_BATCHES_ARRAY"))
        }
        if (intent.hasExtra("PARAM_APP_DOWNLOADS_OBJECT") && !isReset) {
            // The safe cast means an extra of another Parcelable type leaves appDownloadsModel
            // unchanged instead of throwing.
            val model =
                intent.getParcelableExtra<Parcelable>("PARAM_APP_DOWNLOADS_OBJECT") as? RecipientModel
            if (model != null) {
                appDownloadsModel = model
            }
        }
        if (intent.hasExtra("PARAM_SELECTED_COURSES_ARRAY") && !isReset) {
            selectedCourses =
                toRecipientMap(intent.getParcelableArrayListExtra("PARAM_SELECTED_COURSES_ARRAY"))
        }
        if (intent.hasExtra("PARAM_UNSELECTED_BATCHES_ARRAY") && !isReset) {
            unselectedBatches =
                toRecipientMap(intent.getParcelableArrayListExtra("PARAM_UNSELECTED_BATCHES_ARRAY"))
        }
        if (intent.hasExtra("PARAM_UNSELECTED_COURSES_ARRAY") && !isReset) {
            unselectedCourses =
                toRecipientMap(intent.getParcelableArrayListExtra("PARAM_UNSELECTED_COURSES_ARRAY"))
        }
        // Passing false with a null update list makes each setup build a fresh adapter from the
        // fetched list.
        setupAppDownloads(notificationRecipientsModel.data?.responseData?.appDownloads)
        setupBatches(false, notificationRecipientsModel.data?.responseData?.batchData, null)
        setupCourses(false, notificationRecipientsModel.data?.responseData?.courseData, null)
    }

    private fun setupAppDownloads(appDownloadsArrayList: ArrayList<RecipientModel>?) {
        // A null list hides the section. An empty list builds no adapter and leaves visibility as
        // it was.
        if (appDownloadsArrayList == null) {
            binding.layoutAppDownloads.visibility = View.GONE
            binding.rvAppDownloads.visibility = View.GONE
            return
        }
        if (appDownloadsArrayList.size > 0) {
            binding.rvAppDownloads.visibility = View.VISIBLE
            // Items are pre-marked only when the stored model has a non-empty name, and matching
            // is by value.
            if (appDownloadsModel != null &&
                !TextUtils.isEmpty(appDownloadsModel.name)
            ) {
                for ((index, appDownloadsItem) in appDownloadsArrayList.withIndex()) {
                    if (appDownloadsItem.value == appDownloadsModel.value) {
                        appDownloadsArrayList[index].isSelected = true
                    }
                }
            }
            val appDownloadsAdapter = RecipientsAdapter(this, appDownloadsArrayList, object :
                RecipientsAdapter.RecipientSelectListener {
                override fun onRecipientSelected(
                    recipient: RecipientModel,
                    value: Boolean
                ) {
                    try {
                        HashMap<String, Any>().apply { put("recipientName", recipient.name.toString())
                            put("value", value) }
                    } catch (e: Exception) {
                    }
                    // Stores the tapped recipient without consulting the value flag, so the last
                    // tap decides what is returned.
                    appDownloadsModel = recipient
                }
            })
            binding.rvAppDownloads.layoutManager = LinearLayoutManager(this)
            binding.rvAppDownloads.adapter = appDownloadsAdapter
            binding.layoutAppDownloads.visibility = View.VISIBLE
            binding.rvAppDownloads.visibility = View.VISIBLE
        }
    }

    /**
     * With isUpdate, the existing adapter is only given the new list, and only when the list is
     * non-empty and batchesAdapter has been created; the counts are refreshed either way.
     */
    private fun setupBatches(isUpdate: Boolean, batchesArrayList: ArrayList<RecipientModel>?, updatedBatchesArrayList: ArrayList<RecipientModel>?) {
        // The update path skips all list-marking and visibility logic and only refreshes the
        // existing adapter and the counts.
        if (isUpdate) {
            if (updatedBatchesArrayList != null && updatedBatchesArrayList.size > 0 && ::batchesAdapter.isInitialized) {
                batchesAdapter.updateList(updatedBatchesArrayList)
            }
            updateSelectedCounts()
            return
        }
        if (batchesArrayList == null) {
            binding.layoutBatches.visibility = View.GONE
            binding.rvBatches.visibility = View.GONE
            return
        }
        // Every stored selection is checked against every item. For example, selected keys {3, 8}
        // and list values [1, 3, 5] mark index 1 only; key 8 stays in the map and is still
        // counted.
        if (batchesArrayList.size > 0) {
            if (selectedBatches.size > 0) {
                for ((id, selectedBatchItem) in selectedBatches) {
                    for ((index, batchItem) in batchesArrayList.withIndex()) {
                        if (selectedBatchItem.value == batchItem.value) {
                            batchesArrayList[index].isSelected = true
                        }
                    }
                }
            }
            // Kept in a field so the update path can reach it; that path checks isInitialized
            // because this line is skipped when the list is empty.
            batchesAdapter = RecipientsAdapter(this, batchesArrayList, object :
                RecipientsAdapter.RecipientSelectListener {
                override fun onRecipientSelected(
                    recipient: RecipientModel,
                    value: Boolean
                ) {
                    try {
                        HashMap<String, Any>().apply { put("recipientName", recipient.name.toString())
                            put("value", value) }
                    } catch (e: Exception) {
                    }
                    // The branch reads recipient.isSelected, not the value argument. It removes
                    // the entry from one map before adding it to the other, so after a tap the
                    // value sits in exactly one map.
                    when (recipient.isSelected) {
                        true -> {
                            unselectedBatches.remove(recipient.value)
                            selectedBatches[recipient.value] = recipient
                        }
                        false -> {
                            selectedBatches.remove(recipient.value)
                            unselectedBatches[recipient.value] = recipient
                        }
                    }
                    updateSelectedCounts()
                }
            })
            binding.rvBatches.layoutManager = LinearLayoutManager(this)
            binding.rvBatches.adapter = batchesAdapter
            binding.layoutBatches.visibility = View.VISIBLE
            binding.rvBatches.visibility = View.VISIBLE
        }
        // The view-all click and the count refresh are set up even when the list is empty, unlike
        // the adapter.
        binding.viewAllBatches.setOnClickListener { openRecipientDetails("batch") }
        updateSelectedCounts()
    }

    /**
     * Mirrors setupBatches for courses, with the same update path, marking loop and map moves.
     */
    private fun setupCourses(isUpdate: Boolean, coursesArrayList: ArrayList<RecipientModel>?, updatedCoursesArrayList: ArrayList<RecipientModel>?) {
        if (isUpdate) {
            if (updatedCoursesArrayList != null && updatedCoursesArrayList.size > 0 && ::coursesAdapter.isInitialized) {
                coursesAdapter.updateList(updatedCoursesArrayList)
            }
            updateSelectedCounts()
            return
        }
        if (coursesArrayList == null) {
            binding.layoutCourses.visibility = View.GONE
            binding.rvCourses.visibility = View.GONE
            return
        }
        if (coursesArrayList.size > 0) {
            binding.rvCourses.visibility = View.VISIBLE
            // Same nested matching by value as for batches, marking only the fetched items whose
            // value is stored.
            if (selectedCourses.size > 0) {
                for ((id, selectedCourseItem) in selectedCourses) {
                    for ((index, courseItem) in coursesArrayList.withIndex()) {
                        if (selectedCourseItem.value == courseItem.value) {
                            coursesArrayList[index].isSelected = true
                        }
                    }
                }
            }
            coursesAdapter = RecipientsAdapter(this, coursesArrayList, object :
                RecipientsAdapter.RecipientSelectListener {
                override fun onRecipientSelected(
                    recipient: RecipientModel,
                    value: Boolean
                ) {
                    try {
                        HashMap<String, Any>().apply { put("recipientName", recipient.name.toString())
                            put("value", value) }
                    } catch (e: Exception) {
                    }
                    // The same selected/unselected move as for batches, keyed by recipient.value.
                    when (recipient.isSelected) {
                        true -> {
                            unselectedCourses.remove(recipient.value)
                            selectedCourses[recipient.value] = recipient
                        }
                        false -> {
                            selectedCourses.remove(recipient.value)
                            unselectedCourses[recipient.value] = recipient
                        }
                    }
                    updateSelectedCounts()
                }
            })
            binding.rvCourses.layoutManager = LinearLayoutManager(this)
            binding.rvCourses.adapter = coursesAdapter
            binding.layoutCourses.visibility = View.VISIBLE
            binding.rvCourses.visibility = View.VISIBLE
        }
        // Like the batch section, this is reached for an empty list too, so "view all" still opens
        // the detail screen.
        binding.viewAllCourses.setOnClickListener { openRecipientDetails("course") }
        updateSelectedCounts()
    }

    /**
     * Counts come from the map sizes, not the adapters, so stored selections missing from the
     * fetched list are included.
     */
    private fun updateSelectedCounts() {
        binding.tvBatchesSelected.text = String.format(
            getString(R.string.size_selected),
            selectedBatches.size
        )
        binding.tvCoursesSelected.text = String.format(
            getString(R.string.size_selected),
            selectedCourses.size
        )
    }

    /**
     * The base list is passed as null; with isUpdate set, a null or empty objectList leaves that
     * section as it is and only refreshes the selected counts.
     */
    private fun updateSelectionFromResult(type: String, objectList: ArrayList<RecipientModel>?) {
        // Any other type does nothing; both branches pass a null base list so only the update path
        // runs.
        when (type) {
            "batch" -> setupBatches(true, null, objectList)
            "course" -> setupCourses(true, null, objectList)
        }
    }

}
