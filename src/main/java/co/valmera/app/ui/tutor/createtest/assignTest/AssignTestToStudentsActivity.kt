/*
 * Lets a tutor choose which students of a batch get a test, and returns that choice to the calling
 * screen as a result intent. The batch code, optional test id and any earlier choice arrive as
 * extras and are copied into the adapter's own sets. The presenter then loads the students and
 * calls back showStudents and setTotalStudents. A choice is stored in one of two modes: an
 * explicit set of selected ids, or an all-selected flag plus a set of excluded ids. On Done, the
 * adapter's current sets are copied back and returned with a count and a first student name.
 */
package co.valmera.app.ui.tutor.createtest.assignTest

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import assignstudents.AssignTestPresenter
import assignstudents.AssignTestView
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.ui.base.BaseActivity
import utils.AppConstants
import co.valmera.app.databinding.ActivityAssignTestToStudentsBinding
import extensions.isNo
import extensions.isYes
import extensions.toFlagValue
import io.reactivex.disposables.Disposable
import java.util.Locale
import javax.inject.Inject

class AssignTestToStudentsActivity : BaseActivity(), AssignTestView {

    @Inject
    lateinit var presenter: AssignTestPresenter<AssignTestView>
    /**
     * Mirrors the last value reported by the adapter's select-all callback, and decides which way
     * the next tap on the select-all label toggles.
     */
    private var selectAllChecked: Boolean = false
    private lateinit var studentListAdapter: StudentListAdapter
    /**
     * Stays 0 until the presenter calls setTotalStudents, and getSelectedCount depends on it.
     */
    private var totalStudents: Int = 0
    private var batchCode: String? = null
    private var batchTestId: Int? = null
    /**
     * These two sets first hold the incoming extras for seeding the adapter, and are refilled from
     * the adapter in submitSelection.
     */
    private val selectedIds = mutableSetOf<Int>()
    private val unselectedIds = mutableSetOf<Int>()
    /**
     * Kept as an AppConstants.FlagValue int rather than a Boolean, because it travels through
     * intent extras, and it is read with isYes and isNo.
     */
    private var isAllSelected: Int = 0
    private lateinit var binding: ActivityAssignTestToStudentsBinding
    private var disposable: Disposable?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAssignTestToStudentsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Without a batch code there is nothing to load, so the screen shows a toast and closes.
        if (intent != null && intent.getStringExtra("PARAM_BATCH_CODE") != null) {
            batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
            // An absent test id comes back as -1, which fetchStudents turns into null.
            batchTestId = intent.getIntExtra("PARAM_BATCH_TEST_ID",-1)
            if (intent.hasExtra("PARAM_SELECTED_IDS")) {
                intent.getIntegerArrayListExtra("PARAM_SELECTED_IDS")?.let {
                    selectedIds.addAll(it)
                }
            }
            if (intent.hasExtra("PARAM_UNSELECTED_IDS")) {
                intent.getIntegerArrayListExtra("PARAM_UNSELECTED_IDS")?.let {
                    unselectedIds.addAll(it)
                }
            }
            if (intent.hasExtra("PARAM_IS_ALL_SELECTED")) {
                isAllSelected = intent.getIntExtra("PARAM_IS_ALL_SELECTED", AppConstants.FlagValue.NO.value)
            }
            initViews()
        } else {
            showToast(getString(R.string.error_in_fetching_students))
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.let { if (!it.isDisposed){ it.dispose() } }
    }

    private fun initViews() {
        // Injection has to come first, because presenter is lateinit and fetchStudents at the end
        // of this method uses it.
        injectDependencies()
        setupToolbar()
        setupSearchView()
        studentListAdapter = StudentListAdapter(mutableListOf(),object : StudentListAdapter.OnSelectAllListener {
            override fun onSelectAllChanged(isChecked: Boolean) {
                selectAllChecked = isChecked
                updateSelectAllText(isChecked)
            }
        })
        // Seeding the adapter's sets before any rows arrive lets a returning user see their
        // earlier choice when the rows are first bound.
        selectedIds.forEach { studentListAdapter.getSelectedIds().add(it) }
        unselectedIds.forEach { studentListAdapter.getUnselectedIds().add(it) }
        studentListAdapter.setAllSelected(isAllSelected.isYes())

        binding.rvStudents.layoutManager = LinearLayoutManager(this)
        binding.rvStudents.adapter = studentListAdapter

        binding.btnDone.setOnClickListener { submitSelection() }
        binding.tvSelectAll.setOnClickListener{ toggleSelectAll() }

        fetchStudents()
    }

    private fun toggleSelectAll() {
        // With no search running, a tap flips the global all-selected mode. During a search only
        // the adapter's selectAll is called, and isAllSelected is left as it was.
        if (!studentListAdapter.isSearchActive()) {
            // For example, if selectAllChecked is false, isAllSelected becomes the YES flag and
            // the adapter receives selectAll(true).
            isAllSelected = (!selectAllChecked).toFlagValue()
            studentListAdapter.selectAll(isAllSelected.isYes())
        } else {
            studentListAdapter.selectAll(!selectAllChecked)
        }

    }

    private fun updateSelectAllText(isChecked: Boolean) {
        // Both labels are upper-cased with the device's default locale.
        binding.tvSelectAll.text = if (isChecked) getString(R.string.unselect_all).uppercase(Locale.getDefault())
                            else getString(R.string.select_all).uppercase(Locale.getDefault())
    }

    private fun injectDependencies() {
        appComponent.inject(this)
        presenter.onAttach(this)
    }

    private fun setupSearchView() {
        // Give the search field a white background
        val searchPlate = binding.layoutSearch.searchView.findViewById<View>(R.id.search_plate)
        searchPlate.setBackgroundColor(resources.getColor(R.color.white))
        // The title is hidden while the search field is expanded and shown again when it closes.
        // The close listener returns false so the SearchView still does its own closing.
        binding.layoutSearch.searchView.setOnSearchClickListener {
            binding.layoutSearch.titleView.visibility = View.GONE
        }
        binding.layoutSearch.searchView.setOnCloseListener {
            binding.layoutSearch.titleView.visibility = View.VISIBLE
            false
        }
        binding.layoutSearch.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // setupSearchView runs before the adapter is built in initViews, so a text change
                // can arrive while the adapter is still uninitialised.
                if (::studentListAdapter.isInitialized) {
                    // An empty query clears the filter by passing null. The adapter's
                    // search-active state is not reset here.
                    if (TextUtils.isEmpty(newText)) {
                        studentListAdapter.filter(null)
                    } else {
                        studentListAdapter.setSearchActive(isSearch = true)
                        studentListAdapter.filter(newText)
                    }
                }
                return true
            }
        })
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        // The non-null assertions rely on setSupportActionBar having been called just above.
        supportActionBar!!.setTitle(getString(R.string.text_select_student))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }


    private fun fetchStudents() {
        presenter.fetchStudentList(batchCode, if (batchTestId == -1) null else batchTestId)
    }

    override fun showStudents(studentList: List<StudentBaseModel>) {
        // Students are added to the adapter's list and then the list is refreshed.
        studentListAdapter.addStudents(studentList)
        studentListAdapter.refresh()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The Up arrow finishes without calling setResult, so the caller gets
                // RESULT_CANCELED and keeps its earlier choice.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun setTotalStudents(count:Int) {
        totalStudents = count
    }

    private fun submitSelection() {
        // This early check applies only in explicit mode. In all-selected mode the count check
        // further down decides.
        if (isAllSelected.isNo() && studentListAdapter.getSelectedIds().isEmpty()){
            showSnackbar(getString(R.string.please_select_student))
            return
        }

        val resultIntent = Intent()
        // The local sets are overwritten with the adapter's current sets, so the result carries
        // the user's edits and not the incoming extras.
        selectedIds.clear()
        studentListAdapter.getSelectedIds().forEach {
            selectedIds.add(it)
        }
        unselectedIds.clear()
        studentListAdapter.getUnselectedIds().forEach {
            unselectedIds.add(it)
        }

        val firstStudent = getFirstStudentName()
        Log.d(AssignTestToStudentsActivity::class.java.simpleName,"Sending data\n Selected Ids: $selectedIds \n" +
                "UnSelectedIds: $unselectedIds\n" +
                "firstStudent: $firstStudent\n" +
                "allSelected: $isAllSelected\n" +
                "totalStudent: ${totalStudents}")
        // The computed count can still be 0. For example, all-selected with totalStudents 10 and
        // all 10 ids excluded gives 0 and shows the snackbar.
        if (getSelectedCount() > 0) {
            resultIntent.putIntegerArrayListExtra("PARAM_SELECTED_IDS", ArrayList(selectedIds))
            resultIntent.putIntegerArrayListExtra("PARAM_UNSELECTED_IDS", ArrayList(unselectedIds))
            resultIntent.putExtra("FIRST_SELECTED_STUDENT",firstStudent)
            resultIntent.putExtra("PARAM_IS_ALL_SELECTED",isAllSelected)
            resultIntent.putExtra("PARAM_STUDENT_COUNT",totalStudents)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }else{
            showSnackbar(getString(R.string.please_select_student))
        }
    }

    private fun getFirstStudentName():String? {
        return if (isAllSelected.isYes()){
            // In all-selected mode this is the first loaded student who is not excluded; otherwise
            // it is the first loaded student whose id was chosen. It is null when no loaded
            // student matches.
            studentListAdapter.getStudents().find { it.studentId !in unselectedIds }?.name
        }else{
            studentListAdapter.getStudents().find { it.studentId in selectedIds }?.name
        }
    }

    /**
     * For all-selected with totalStudents 30 and 4 excluded ids this gives 26, and for explicit
     * mode with 5 chosen ids it gives 5. If setTotalStudents was never called, all-selected mode
     * yields 0.
     */
    private fun getSelectedCount() = if (isAllSelected.isYes()){
        if (unselectedIds.size > 0) totalStudents - unselectedIds.size else totalStudents
    }else {
        if (selectedIds.size == totalStudents) totalStudents else selectedIds.size
    }

    companion object
}
