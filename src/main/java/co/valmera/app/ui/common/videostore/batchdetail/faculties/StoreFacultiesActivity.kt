/*
 * Shows one course's faculty list, loaded page by page through FacultiesViewModel, and lets the
 * user search it, remove a faculty, or add one from a recommended list or from contacts. onCreate
 * reads the course id, wires the views, starts the first fetch in setupRecyclerView and registers
 * three LiveData observers that drive the progress dialog and the list. Every successful add or
 * removal triggers a refresh fetch, and each refresh resets the cached permission and
 * recommendations and marks hasChanges so leaving returns RESULT_OK. setupViewModel has to run
 * before any setup step that touches viewModel.
 */
package co.valmera.app.ui.common.videostore.batchdetail.faculties

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.model.videostore.overview.faculty.AllFacultiesModel
import co.valmera.app.data.model.videostore.overview.faculty.FacultiesInfoModel
import co.valmera.app.data.model.videostore.overview.faculty.FacultyAddedResponseModel
import co.valmera.app.data.model.videostore.overview.faculty.FacultyPermissionModel
import co.valmera.app.data.model.videostore.overview.faculty.RecommendedFacultyModel
import co.valmera.app.data.model.videostore.overview.faculty.UpdateFacultyModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.videostore.batchdetail.faculties.permissions.StoreFacultyPermissionActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import d9.ResourceStatus
import jc.ViewUtils
import jd.FacultiesViewModel
import co.valmera.app.databinding.StoreFacultiesBinding
import dialogs.AlertDialog2
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

/**
 * Receives row events from the faculty list and card taps from the recommended list in the bottom
 * sheet.
 */
class StoreFacultiesActivity : BaseActivity(),
    FacultiesAdapter.StoreFacultyListener,
    RecommendedFacultiesAdapter.RecommendedFacultyListener {

    companion object {}

    lateinit var binding: StoreFacultiesBinding
    /**
     * Created in setupRecyclerView before the first fetch, because applyFacultiesData writes into
     * it on every loaded page.
     */
    lateinit var storeFacultiesAdapter: FacultiesAdapter
    /**
     * Stays null until setupBottomSheet runs, hence the safe calls.
     */
    private var recommendedAdapter: RecommendedFacultiesAdapter? = null
    /**
     * Cached from the first page after each refresh and passed to the permission screen; it is
     * still null if that screen is opened before any page arrives.
     */
    private var facultyPermission: FacultyPermissionModel? = null
    private var bottomSheetDialog: BottomSheetDialog? = null
    private var bottomSheetView: View? = null
    /**
     * Becomes true on any refresh load, including ones caused by searching or clearing the search,
     * not only by adds and removals.
     */
    private var hasChanges: Boolean = false
    /**
     * Consumed once, on the first successful load, then cleared.
     */
    private var addFacultyOnLoad: Boolean = false
    private lateinit var viewModel: FacultiesViewModel
    /**
     * Filled only while empty, so only the first page after a refresh supplies recommendations;
     * later pages never append.
     */
    private var recommendedFaculties: ArrayList<RecommendedFacultyModel> = ArrayList()
    /**
     * Stays -1 when the starting intent lacks the extra.
     */
    private var courseId: Int = -1
    /**
     * Replaced after each cancel, because a cancelled java.util.Timer cannot schedule again.
     */
    private var searchTimer: Timer = Timer()
    /**
     * Created on the thread that builds the activity, so posted work runs there rather than on the
     * timer's thread.
     */
    private val mainHandler: Handler = Handler()

    /**
     * Wraps the recommended entry in a one-item contact list and asks for confirmation; the result
     * comes back through observeFacultyAdded.
     */
    override fun onFacultyClicked(recommendedFacultyModel: RecommendedFacultyModel) {
        val contactModel = ContactModel()
        val name = recommendedFacultyModel.name
        // A null name leaves ContactModel's own default in place.
        if (name != null) {
            contactModel.name = name
        }
        contactModel.mobile = recommendedFacultyModel.mobile
        contactModel.email = recommendedFacultyModel.email
        val list = ArrayList<ContactModel>()
        list.add(contactModel)

        val confirmListener = object : AlertDialog2.ConfirmDialogListener {
            override fun onConfirm(pos: Int) {
                // The sheet is closed right after the request is sent, without waiting for its
                // result.
                viewModel.addFaculties(courseId, list)
                dismissBottomSheet()
            }

            override fun onCancel(pos: Int) {
            }
        }
        val title: String = getString(R.string.add_faculty_confirmation)
        val description: String = getString(R.string.add_faculty_msg)
        val confirm: String = getString(R.string.yes_please)
        val cancel: String = getString(R.string.cancel)
        val alertDialog = AlertDialog2(
            this,
            3,
            R.drawable.ic_publish_dialog,
            title,
            description,
            confirm,
            confirmListener,
            true,
            cancel
        )
        alertDialog.show()
    }

    private fun dismissBottomSheet() {
        bottomSheetDialog?.dismiss()
    }

    /**
     * On confirmation sends one update pairing the faculty id with 0; the outcome arrives through
     * observeToastMessages, which toasts and reloads.
     */
    override fun onFacultyDeleteClicked(facultiesInfoModel: FacultiesInfoModel, adapterPosition: Int) {
        val confirmListener = object : AlertDialog2.ConfirmDialogListener {
            override fun onConfirm(pos: Int) {
                val list = ArrayList<UpdateFacultyModel>()
                // Throws if the row has no id.
                val model = UpdateFacultyModel(facultiesInfoModel.id!!, 0)
                list.add(model)
                viewModel.updateFaculties(courseId, list)
            }

            override fun onCancel(pos: Int) {
            }
        }
        val title: String = getString(R.string.remove_confirmation)
        val description: String = getString(R.string.remove_tutor_from_faculty)
        val confirm: String = getString(R.string.yes_remove)
        val cancel: String = getString(R.string.cancel)

        val alertDialog = AlertDialog2(
            this,
            1,
            R.drawable.ic_delete_dialog,
            title,
            description,
            confirm,
            confirmListener,
            true,
            cancel
        )
        // Not cancelable, so only the two buttons close the dialog.
        alertDialog.setCancelable(false)
        if (!alertDialog.isShowing)
            alertDialog.show()
    }

    private fun observeFacultyAdded() {
        // LOADING shows the progress dialog, SUCCESS hides it and handles the body, ERROR only
        // hides it.
        viewModel.getAddFacultyLiveData().observe(this, Observer<Resource<FacultyAddedResponseModel>> {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    // Assumes a successful result always carries data.
                    handleFacultyAdded(it.data!!)
                }
                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                }
                else -> {
                }
            }
        })
    }

    /**
     * Reloads from the first page so the new faculty shows up and the recommendation cache is
     * rebuilt.
     */
    private fun handleFacultyAdded(facultyAddedResponseModel: FacultyAddedResponseModel) {
        facultyAddedResponseModel.message?.let { showToast(it) }
        viewModel.fetchFaculties(true, courseId)
    }

    private fun observeFacultiesList() {
        // The pair's first value is used as the refresh flag and the second as the page content.
        viewModel.getFacultiesLiveData().observe(this, Observer<Resource<Pair<Boolean, AllFacultiesModel>>> {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    applyFacultiesData(it.data?.first!!, it.data!!.second)

                    // Runs after the data is applied, so the sheet opened by the button's listener
                    // shows the freshly loaded recommendations.
                    if (addFacultyOnLoad) {
                        binding.btnAddFaculty.performClick()
                        addFacultyOnLoad = false
                    }

                    // The add button is visible only when no further pages remain; with three
                    // pages it appears after page three arrives.
                    binding.btnAddFaculty.visibility = ViewUtils.visibleOrGone(!viewModel.hasMorePages())
                }
                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                }

                else -> {
                }
            }
        })
    }

    /**
     * Clears the loading flag first so the scroll listener may ask for the next page.
     */
    private fun applyFacultiesData(isRefresh: Boolean, facultiesListModel: AllFacultiesModel) {
        viewModel.setLoading(false)
        // A refresh empties both caches so the checks below refill them from this new first page.
        if (isRefresh) {
            hasChanges = true
            facultyPermission = null
            recommendedFaculties.clear()
        }

        // Each heading is set once, from the first page that provides a value; later pages do not
        // overwrite it.
        if (binding.tvFacultiesCourse.text.isNullOrEmpty()) {
            binding.tvFacultiesCourse.text = facultiesListModel.facultiesModel?.text
        }

        if (binding.tvViewFacultyPermission.text.isNullOrEmpty()) {
            binding.tvViewFacultyPermission.text = facultiesListModel.facultyPermissionModel?.text
        }

        if (facultyPermission == null) {
            facultiesListModel.facultyPermissionModel?.let { facultyPermission = it }
        }

        if (recommendedFaculties.isEmpty()) {
            facultiesListModel.recommendedFacultiesList?.let { recommendedFaculties.addAll(it) }
        }

        // Forwards this page's rows along with the refresh flag; a page without a list leaves the
        // adapter unchanged.
        facultiesListModel.facultiesModel?.facultiesInfoList?.let {
            storeFacultiesAdapter.updateFaculties(isRefresh, it)
        }
    }

    private fun applyFacultiesDataList(facultiesList: ArrayList<RecommendedFacultyModel>) {
        recommendedAdapter?.replaceFaculties(facultiesList)
    }

    /**
     * Handles results of faculty updates such as removals; success shows the returned text and
     * reloads the list.
     */
    private fun observeToastMessages() {
        viewModel.getUpdateFacultyLiveData().observe(this, Observer<Resource<String>> {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    showProgressDialog()
                }
                ResourceStatus.SUCCESS -> {
                    dismissProgressDialog()
                    showMessageAndReload(it.data!!)
                }
                ResourceStatus.ERROR -> {
                    dismissProgressDialog()
                }
                else -> {
                }
            }
        })
    }

    /**
     * Builds the add-faculty sheet once; the same dialog and view are reused for every show.
     */
    private fun setupBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetView = layoutInflater.inflate(R.layout.layout_bottomsheet_add_faculty, null)
        bottomSheetDialog?.setContentView(bottomSheetView!!)

        val recommendedFacultiesView =
            bottomSheetView?.findViewById<RecyclerView>(R.id.rv_recommended_faculties)
        recommendedFacultiesView?.apply {
            isNestedScrollingEnabled = false
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@StoreFacultiesActivity, LinearLayoutManager.HORIZONTAL, false)
        }
        // Starts empty; its content is replaced from recommendedFaculties each time the sheet
        // opens.
        recommendedAdapter = RecommendedFacultiesAdapter(ArrayList(), this)
        recommendedFacultiesView?.adapter = recommendedAdapter

        bottomSheetView?.findViewById<TextView>(R.id.tv_add_from_contacts)?.setOnClickListener {
            bottomSheetDialog?.dismiss()
            // Request code 111 is matched in onActivityResult; the extras carry the same course id
            // read into courseId and a flag for adding a faculty.
            startActivityForResult(
                Intent(this, AddStudentFromContactsActivity::class.java)
                    .putExtra("param_course_id", intent.getIntExtra("param_course_id", -1))
                    .putExtra("PARAM_ADD_FACULTY", true),
                111
            )
        }

        bottomSheetView?.findViewById<TextView>(R.id.tv_cancel_faculty_contacts)?.setOnClickListener {
            bottomSheetDialog?.dismiss()
        }

        // Shows the sheet, then pushes the current recommendation cache into its adapter.
        binding.btnAddFaculty.setOnClickListener {
            bottomSheetDialog?.show()
            applyFacultiesDataList(recommendedFaculties)
        }
    }

    private fun setupViewModel() {
        // Injection has to happen before vmFactory is read on the next line.
        getAppComponent().inject(this)
        viewModel = ViewModelProvider(this, vmFactory).get(FacultiesViewModel::class.java)
    }

    private fun setupRecyclerView() {
        binding.rvFaculties.layoutManager = LinearLayoutManager(this)
        binding.rvFaculties.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
        storeFacultiesAdapter = FacultiesAdapter(ArrayList(), this)
        binding.rvFaculties.adapter = storeFacultiesAdapter
        // The first fetch is not a refresh, so opening the screen alone leaves hasChanges false.
        viewModel.fetchFaculties(false, courseId)
        binding.rvFaculties.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Loads the next page only when the list cannot scroll further down, no load is
                // running, more pages exist and scrolling has come to rest.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!viewModel.isLoading() && viewModel.hasMorePages()) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            viewModel.fetchFaculties(false, courseId)
                        }
                    }
                }
            }
        })
    }

    private fun setupSearch() {
        binding.layoutSearch.searchView.findViewById<View>(R.id.search_plate)
            .setBackgroundColor(resources.getColor(R.color.white))
        // Tapping the row or the icon expands the search view and hides the placeholder label.
        binding.layoutSearch.llSearch.setOnClickListener {
            if (binding.layoutSearch.searchView.isIconified) {
                binding.layoutSearch.tvSearch.visibility = View.GONE
                binding.layoutSearch.searchView.isIconified = false
            }
        }

        binding.layoutSearch.ivSearch.setOnClickListener {
            if (binding.layoutSearch.searchView.isIconified) {
                binding.layoutSearch.tvSearch.visibility = View.GONE
                binding.layoutSearch.searchView.isIconified = false
            }
        }

        binding.layoutSearch.searchView.setOnSearchClickListener {
            binding.layoutSearch.tvSearch.visibility = View.GONE
        }

        // Losing focus with an empty query collapses the view and brings the label back.
        binding.layoutSearch.searchView.setOnQueryTextFocusChangeListener { view, focused ->
            if (!focused && binding.layoutSearch.searchView.query.toString().isEmpty()) {
                binding.layoutSearch.searchView.onActionViewCollapsed()
                binding.layoutSearch.tvSearch.visibility = View.VISIBLE
            }
        }

        binding.layoutSearch.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Clearing the text cancels any pending search; the filter is cleared and the list
                // reloaded only while the search view has a width above zero.
                if (TextUtils.isEmpty(newText)) {
                    searchTimer.cancel()
                    if (binding.layoutSearch.searchView.width > 0) {
                        viewModel.setSearchQuery(null)
                        viewModel.fetchFaculties(true, courseId)
                    }
                } else {
                    // Restart the delay so the search only runs once typing pauses
                    searchTimer.cancel()
                    searchTimer = Timer()
                    val task = SearchTimerTask(this@StoreFacultiesActivity, newText)
                    // Typing "a" then "b" quickly schedules a search for "a", cancels it on "b",
                    // and runs only "ab" 500 ms after the last keystroke.
                    searchTimer.schedule(task, 500)
                }
                return true
            }

            // Returning false leaves submission to SearchView's default handling; searches run
            // only through the timer.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.run {
            title = getString(R.string.store_faculties)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Navigation goes through onBackPressed so the hasChanges result is set.
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Runs on the Timer's background thread, so its only job is to post the search to the
     * activity's handler.
     */
    class SearchTimerTask internal constructor(
        private val activity: StoreFacultiesActivity,
        private val newText: String
    ) : TimerTask() {

        /**
         * Sets the query before fetching so the refresh uses the new text.
         */
        private fun runSearch() {
            activity.apply {
                viewModel.setSearchQuery(newText)
                viewModel.fetchFaculties(true, courseId)
            }
        }

        override fun run() {
            activity.mainHandler.post { runSearch() }
        }
    }

    /**
     * Reloads only when the contacts screen started with request code 111 reports RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            viewModel.fetchFaculties(true, courseId)
        }
    }

    /**
     * After any refresh load the caller receives RESULT_OK; otherwise the default back handling
     * applies.
     */
    override fun onBackPressed() {
        if (hasChanges) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Order matters: the view model exists before the setup steps use it, and courseId is read
     * before setupRecyclerView starts the first fetch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = StoreFacultiesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupViewModel()
        setupToolbar()

        courseId = intent.getIntExtra("param_course_id", -1)

        // Passes whatever permission is cached at tap time, possibly null.
        binding.tvViewFacultyPermission.setOnClickListener {
            startActivity(
                Intent(this, StoreFacultyPermissionActivity::class.java).putExtra(
                    "param_faculty_permission",
                    facultyPermission
                )
            )
        }
        setupBottomSheet()
        setupSearch()
        setupRecyclerView()
        observeFacultiesList()
        observeFacultyAdded()
        observeToastMessages()

        // Set after the first fetch starts; LiveData delivers only once the activity is started,
        // so the SUCCESS handler still sees the flag.
        if (intent.hasExtra("param_add_faculty"))
            addFacultyOnLoad = intent.getBooleanExtra("param_add_faculty", false)
    }

    /**
     * The home item finishes directly, without setting the result that onBackPressed would.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the message, then reloads from the first page.
     */
    private fun showMessageAndReload(message: String) {
        showToast(message)
        viewModel.fetchFaculties(true, courseId)
    }
}
