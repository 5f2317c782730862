/*
 * A bottom sheet for filtering chat recipients by recipient type, batch, course and app-download
 * options. The constructor copies the lists into the fragment's own lists but keeps the caller's
 * selection maps as they are, so changes made here show in the caller's maps. Checkbox and
 * selection callbacks from the adapters update those maps. updateSelectionState then greys out
 * sections and clears the ones that conflict, and the adapters read the resulting enabled flags
 * through SelectionChecker. The "view all" screens report back through onActivityResult with
 * request codes 200 and 201, and the apply button passes every list and map to
 * SelectRecipientActivity.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import co.valmera.app.R
import co.valmera.app.data.model.chatV2.filters.AppDownloads
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import jc.toVisibility

import co.valmera.app.databinding.DialogRecipientFilterBinding

/**
 * Acts as the listener for both adapter kinds: FilterListAdapter rows call onCheckChanged, and
 * UserTypeAdapter items call onSelectionChanged, isSelectionEnabled and getSelectedUsers.
 */
class RecipientFilterDialog(
    recipientsList: List<UserType> = emptyList(),
    batchesList: List<UserType> = emptyList(),
    coursesList: List<UserType> = emptyList(),
    downloads: AppDownloads? = null,
    recipientsHash: HashMap<Int, UserType> = HashMap(),
    batchesHash: HashMap<Int, UserType> = HashMap(),
    coursesHash: HashMap<Int, UserType> = HashMap(),
    appDownloadsHash: HashMap<Int, UserType> = HashMap()
) : BottomSheetDialogFragment(), UserTypeAdapter.SelectionListener,
    FilterListAdapter.FilterItemListener {

    /**
     * Alpha for a section that accepts input; DISABLED_ALPHA below is the faded look of a section
     * whose checks are turned off.
     */
    private val ENABLED_ALPHA: Float = ENABLED_ALPHA_VALUE
    private val DISABLED_ALPHA: Float = 0.4f

    private lateinit var binding: DialogRecipientFilterBinding
    private var filterDialog: Dialog? = null

    private var appDownloadsAdapter: UserTypeAdapter? = null
    /**
     * Set in onCreateView before setupRecyclerViews runs, because setupRecyclerViews only builds
     * the app-downloads grid when this is true.
     */
    private var hasAppDownloads: Boolean = false
    /**
     * These three flags are read live by the SelectionChecker objects in setupRecyclerViews and by
     * the "view all" buttons, so changing them takes effect without rebuilding the adapters.
     */
    private var batchesEnabled: Boolean = true
    private var coursesEnabled: Boolean = true
    private var recipientsEnabled: Boolean = true
    /**
     * Tracks whether app-download items at positions 0 and 1 are selected; only these two
     * positions drive updateSelectionState.
     */
    private var isFirstItemSelected = false
    /**
     * Returned by isSelectionEnabled; it turns false while any recipient is checked and app
     * downloads are shown.
     */
    private var isSelectAllEnabled = true
    private var isSecondItemSelected = false

    private var recipientsAdapter: FilterListAdapter? = null
    private var batchesAdapter: FilterListAdapter? = null
    private var coursesAdapter: FilterListAdapter? = null

    private val recipientsList: MutableList<UserType> = ArrayList()
    private val batchesList: MutableList<UserType> = ArrayList()
    private val coursesList: MutableList<UserType> = ArrayList()
    private val appDownloadsList: MutableList<UserType> = ArrayList()

    private val selectedRecipients: HashMap<Int, UserType>
    /**
     * var rather than val because onActivityResult swaps in the map returned by the "view all"
     * screen.
     */
    private var selectedBatches: HashMap<Int, UserType>
    private var selectedCourses: HashMap<Int, UserType>
    private var sectionName: String? = null
    private val selectedAppDownloads: HashMap<Int, UserType>

    init {
        this.recipientsList.addAll(recipientsList)
        this.batchesList.addAll(batchesList)
        this.coursesList.addAll(coursesList)
        selectedRecipients = recipientsHash
        selectedBatches = batchesHash
        selectedCourses = coursesHash
        downloads?.appDownloadsList?.let { this.appDownloadsList.addAll(it) }
        sectionName = downloads?.sectionName
        selectedAppDownloads = appDownloadsHash
    }

    /**
     * type is the int passed to each FilterListAdapter: 0 for recipients, 1 for batches, 2 for
     * courses. Any other value is ignored. Rows are found by position in the matching list and
     * stored by id, so checking the same id twice keeps one entry.
     */
    override fun onCheckChanged(position: Int, type: Int, isChecked: Boolean) {
        when (type) {
            0 -> {
                if (isChecked) {
                    // Checking any recipient locks app-download selection. For example, with two
                    // recipients checked, unchecking one leaves a size of 1 and the lock stays;
                    // unchecking the second empties the map and restores full alpha.
                    if (hasAppDownloads) {
                        isSelectAllEnabled = false
                        binding.appDownloadsLayout.alpha = DISABLED_ALPHA
                    }
                    selectedRecipients[recipientsList[position].id] = recipientsList[position]
                } else {
                    selectedRecipients.remove(recipientsList[position].id)
                    if (hasAppDownloads) {
                        isSelectAllEnabled = selectedRecipients.isEmpty()
                        if (selectedRecipients.isEmpty()) binding.appDownloadsLayout.alpha = ENABLED_ALPHA
                    }
                }
            }

            1 -> {
                if (isChecked) {
                    selectedBatches[batchesList[position].id] = batchesList[position]
                } else {
                    selectedBatches.remove(batchesList[position].id)
                }
                binding.batchesSelectedText.text = getString(R.string.batches_selected, selectedBatches.size)
            }

            2 -> {
                if (isChecked) {
                    selectedCourses[coursesList[position].id] = coursesList[position]
                } else {
                    selectedCourses.remove(coursesList[position].id)
                }

                binding.coursesSelectedText.text = getString(R.string.courses_selected, selectedCourses.size)
            }
        }
    }

    /**
     * Positions past 1 only add to or remove from selectedAppDownloads. Positions 0 and 1 also set
     * their flags, and every call ends by recomputing which sections are allowed.
     */
    override fun onSelectionChanged(position: Int, isSelected: Boolean) {
        if (isSelected) {
            selectedAppDownloads[appDownloadsList[position].id] = appDownloadsList[position]

            when (position) {
                0 -> {
                    isFirstItemSelected = true
                }

                1 -> {
                    isSecondItemSelected = true
                }
            }
        } else {
            when (position) {
                0 -> {
                    isFirstItemSelected = false
                }

                1 -> {
                    isSecondItemSelected = false
                }
            }
            selectedAppDownloads.remove(appDownloadsList[position].id)
        }

        updateSelectionState(isFirstItemSelected, isSecondItemSelected)
    }

    override fun isSelectionEnabled(): Boolean {
        return isSelectAllEnabled
    }

    /**
     * Returns the live map, not a copy, so the adapter sees every later change.
     */
    override fun getSelectedUsers(): HashMap<Int, UserType> {
        return selectedAppDownloads
    }

    // Disables and clears the filter sections that conflict with the selected app download options
    private fun updateSelectionState(isFirstSelected: Boolean, isSecondSelected: Boolean) {
        // Starts from all sections enabled so each call works out the state from scratch. Both
        // items selected turns off all three sections and clears batches and courses. Only item 0
        // turns off batches and recipients and clears batches, leaving courses usable. Only item 1
        // turns off courses and recipients and clears courses. Neither leaves all enabled.
        // Selected recipients are never cleared here.
        setFiltersEnabled(true)
        if (isFirstSelected) {
            if (isSecondSelected) {
                setFiltersEnabled(false)
                selectedBatches.clear()
                batchesAdapter?.setSelectedUsers(selectedBatches)
                selectedCourses.clear()
                coursesAdapter?.setSelectedUsers(selectedCourses)
            } else {
                binding.batchesLayout.alpha = DISABLED_ALPHA
                binding.recipientsLayout.alpha = DISABLED_ALPHA
                selectedBatches.clear()
                batchesAdapter?.setSelectedUsers(selectedBatches)
                batchesEnabled = false
                recipientsEnabled = false
            }
        } else {
            if (isSecondSelected) {
                binding.coursesLayout.alpha = DISABLED_ALPHA
                binding.recipientsLayout.alpha = DISABLED_ALPHA
                selectedCourses.clear()
                coursesAdapter?.setSelectedUsers(selectedCourses)
                recipientsEnabled = false
                coursesEnabled = false
            }
        }
        binding.batchesSelectedText.text = getString(R.string.batches_selected, selectedBatches.size)
        binding.coursesSelectedText.text = getString(R.string.courses_selected, selectedCourses.size)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            200 -> {
                if (resultCode == Activity.RESULT_OK) {
                    data?.run {
                        data.getSerializableExtra("SELECTED_IDS")?.let {
                            selectedBatches = it as HashMap<Int, UserType>
                        }
                    }

                    binding.batchesSelectedText.text = getString(R.string.batches_selected, selectedBatches.size)

                    if (!selectedBatches.isNullOrEmpty() && selectedBatches.size > 0) {

                        // reorder the array list based on order in hash map
                        selectedBatches.keys.forEach { id ->
                            batchesList.filter {
                                it.id == id
                            }.let {
                                batchesList.removeAll(it.toSet())
                            }
                            // Taken from the map rather than from the removed entries, so the list
                            // holds the object returned by the selection screen.
                            selectedBatches[id]?.let { batchesList.add(0, it) }
                        }
                    }
                    batchesAdapter?.setSelectedUsers(selectedBatches)
                }
            }

            201 -> {
                if (resultCode == Activity.RESULT_OK) {
                    data?.run {
                        data.getSerializableExtra("SELECTED_IDS")?.let {
                            selectedCourses = it as HashMap<Int, UserType>
                        }
                    }

                    binding.coursesSelectedText.text = getString(R.string.courses_selected, selectedCourses.size)

                    if (!selectedCourses.isNullOrEmpty() && selectedCourses.size > 0) {

                        // reorder the array list based on order in hash map
                        selectedCourses.keys.forEach { id ->
                            selectedCourses[id]?.let {
                                if (coursesList.contains(it)) {
                                    coursesList.remove(it)
                                }
                            }
                            selectedCourses[id]?.let { coursesList.add(it) }
                        }
                    }

                    // Pushes the new map to the adapter so its checks match the replaced field.
                    coursesAdapter?.setSelectedUsers(selectedCourses)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system restores (after a rotation) has only the empty defaults, not the
        // screen's lists and selections, so it closes; the filter button opens a new one.
        if (savedInstanceState != null) dismiss()
    }

    /**
     * Each section is hidden when its list is empty. hasAppDownloads must be set before
     * setupRecyclerViews, which builds the grid only when it is true.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        binding = DialogRecipientFilterBinding.inflate(inflater, container, false)
        filterDialog = dialog

        binding.appDownloadsLayout.visibility = appDownloadsList.isNotEmpty().toVisibility()
        hasAppDownloads = appDownloadsList.isNotEmpty()
        binding.coursesLayout.visibility = coursesList.isNotEmpty().toVisibility()
        binding.batchesLayout.visibility = batchesList.isNotEmpty().toVisibility()

        setupRecyclerViews()
        setClickListeners()

        // Restores the lock on app downloads when the caller passed in recipients that are already
        // selected.
        if (hasAppDownloads && selectedRecipients.isNotEmpty()) {
            isSelectAllEnabled = false
            binding.appDownloadsLayout.alpha = DISABLED_ALPHA
        }

        // On a new sheet both flags are false, so this enables every section and refreshes the
        // count texts.
        updateSelectionState(isFirstItemSelected, isSecondItemSelected)

        // Once the dialog is showing, finds the material bottom sheet container and opens it fully
        // expanded instead of at its collapsed height.
        dialog?.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            val bottomSheet: FrameLayout? =
                bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            val behavior: BottomSheetBehavior<FrameLayout>? =
                bottomSheet?.let { BottomSheetBehavior.from<FrameLayout>(it) }
            behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }

        return binding.root
    }

    /**
     * Sets all three section flags and alphas together; updateSelectionState then greys out
     * individual sections on top of this.
     */
    private fun setFiltersEnabled(enabled: Boolean) {
        val alpha = if (enabled) ENABLED_ALPHA else DISABLED_ALPHA

        recipientsEnabled = enabled
        batchesEnabled = enabled
        coursesEnabled = enabled

        binding.batchesLayout.alpha = alpha
        binding.coursesLayout.alpha = alpha
        binding.recipientsLayout.alpha = alpha
    }

    /**
     * Each adapter is built only while attached to an activity; if activity is null its adapter
     * stays null, and every later call on it is skipped through ?. calls. The int argument is the
     * type value that comes back in onCheckChanged.
     */
    private fun setupRecyclerViews() {
        recipientsAdapter = activity?.let {
            FilterListAdapter(it,
                recipientsList, 0, true,
                this,
                object : FilterListAdapter.SelectionChecker {
                    override fun isCheckEnabled(): Boolean {
                        return recipientsEnabled
                    }
                })
        }
        // Hands the caller's map to the adapter so rows that were already selected show as
        // checked.
        recipientsAdapter?.setSelectedUsers(selectedRecipients)
        binding.recipientsRecycler.layoutManager = LinearLayoutManager(activity)
        binding.recipientsRecycler.adapter = recipientsAdapter

        activity?.let {
            batchesAdapter = FilterListAdapter(it,
                batchesList, 1, false,
                this,
                object : FilterListAdapter.SelectionChecker {
                    override fun isCheckEnabled(): Boolean {
                        return batchesEnabled
                    }
                })
        }
        batchesAdapter?.setSelectedUsers(selectedBatches)
        binding.batchesRecycler.layoutManager = LinearLayoutManager(activity)
        binding.batchesRecycler.adapter = batchesAdapter

        activity?.let {
            coursesAdapter = FilterListAdapter(it,
                coursesList, 2, false,
                this,
                object : FilterListAdapter.SelectionChecker {
                    override fun isCheckEnabled(): Boolean {
                        return coursesEnabled
                    }
                })
        }
        coursesAdapter?.setSelectedUsers(selectedCourses)
        binding.coursesRecycler.layoutManager = LinearLayoutManager(activity)
        binding.coursesRecycler.adapter = coursesAdapter

        if (hasAppDownloads) {
            // A horizontal staggered grid with two rows once there is more than one item; for
            // example, 3 items fill two rows, while 1 item uses a single row.
            val spanCount = if (appDownloadsList.size > 1) 2 else 1
            val staggeredGridLayoutManager: StaggeredGridLayoutManager =
                StaggeredGridLayoutManager(spanCount, RecyclerView.HORIZONTAL)
            binding.appDownloadsRecycler.layoutManager = staggeredGridLayoutManager
            appDownloadsAdapter = activity?.let { UserTypeAdapter(it, appDownloadsList, this) }
            binding.appDownloadsRecycler.adapter = appDownloadsAdapter

            // The section title comes from AppDownloads.sectionName, captured in init.
            binding.sectionNameText.text = sectionName
        }

        binding.batchesSelectedText.text = getString(R.string.batches_selected, selectedBatches.size)
        binding.coursesSelectedText.text = getString(R.string.courses_selected, selectedCourses.size)
    }

    private fun setClickListeners() {
        binding.closeButton.setOnClickListener {
            filterDialog?.dismiss()
        }

        // Opens the full batch list only while batches are enabled, passing the current selection
        // so the screen can show it. Request code 200 is the one onActivityResult expects for
        // batches.
        binding.viewAllBatches.setOnClickListener {
            if (batchesAdapter?.selectionChecker?.isCheckEnabled() == true) {
                val intent =
                    Intent(activity, ShowAllFiltersActivity::class.java)
                intent.putExtra("EXTRA_TYPE", 1)
                intent.putExtra(
                    "SELECTED_IDS",
                    selectedBatches
                )
                activity?.startActivityForResult(
                    intent,
                    200
                )
            }
        }

        // Same as batches, but with type 2 and request code 201.
        binding.viewAllCourses.setOnClickListener {
            if (coursesAdapter?.selectionChecker?.isCheckEnabled() == true) {
                val intent =
                    Intent(activity, ShowAllFiltersActivity::class.java)
                intent.putExtra("EXTRA_TYPE", 2)
                intent.putExtra(
                    "SELECTED_IDS",
                    selectedCourses
                )
                activity?.startActivityForResult(
                    intent,
                    201
                )
            }
        }

        // Clearing empties the selection maps themselves, which are the caller's objects, so the
        // caller sees them emptied even if apply is never pressed.
        binding.clearAll.setOnClickListener {
            selectedRecipients.clear()
            recipientsAdapter?.setSelectedUsers(selectedRecipients)
            selectedBatches.clear()
            batchesAdapter?.setSelectedUsers(selectedBatches)
            selectedCourses.clear()
            coursesAdapter?.setSelectedUsers(selectedCourses)
            // App-download state is reset only when that section exists. Calling
            // updateSelectionState with both flags false turns every section back on.
            if (hasAppDownloads) {
                isFirstItemSelected = false
                isSecondItemSelected = false
                isSelectAllEnabled = true
                binding.appDownloadsLayout.alpha = ENABLED_ALPHA
                selectedAppDownloads.clear()
                // The download map is cleared directly, so the adapter is told to redraw every
                // item.
                appDownloadsAdapter?.notifyDataSetChanged()
                updateSelectionState(
                    isFirstItemSelected,
                    isSecondItemSelected
                )
            }
            binding.batchesSelectedText.text = getString(
                R.string.batches_selected,
                selectedBatches.size
            )
            binding.coursesSelectedText.text = getString(
                R.string.courses_selected,
                selectedCourses.size
            )
        }

        // Passes the lists, including any reordering done in onActivityResult, together with all
        // four selection maps to the host activity, then closes the sheet.
        binding.applyButton.setOnClickListener {
            (activity as SelectRecipientActivity?)?.updateFilterLists(
                recipientsList,
                batchesList,
                coursesList,
                appDownloadsList,
                selectedRecipients,
                selectedBatches,
                selectedCourses,
                selectedAppDownloads
            )
            filterDialog?.dismiss()
        }
    }

    companion object {
        /**
         * Fully opaque alpha for sections that accept input.
         */
        private const val ENABLED_ALPHA_VALUE = 1f
    }
}
