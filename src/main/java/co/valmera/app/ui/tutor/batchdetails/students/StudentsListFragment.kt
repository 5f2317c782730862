/*
 * Fragment for one students list, with its own StudentsListPresenter. It asks the presenter for
 * students by batch code and active flag, and the presenter calls back onStudentsLoaded or
 * onStudentsError. A reset load clears the rows first, and each load pushes the active and
 * inactive counts to a BatchStudentsFragment parent.
 */
package co.valmera.app.ui.tutor.batchdetails.students

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchStudentsModel
import co.valmera.app.databinding.FragmentStudentsListBinding
import d9.BaseFragment
import io.reactivex.disposables.CompositeDisposable

/**
 * One list of the students tab: a batch's (or course's) active or inactive students, loaded from
 * the server with the search query the tab shares between its lists.
 */
class StudentsListFragment : BaseFragment(), StudentsListView {
    /** What the students tab asks of the screen that hosts it. */
    interface BatchStudentsListener {
        fun checkBatchPremium(): Boolean
        fun onAddStudentsRequested()
        fun openAddStudents()
    }

    /**
     * Built when the fragment is constructed, through the application singleton, with a
     * CompositeDisposable of its own that onDestroy clears.
     */
    @JvmField
    val presenter = ValmeraApplication.getInstance().getApplicationComponent().let {
        StudentsListPresenter(it.dataManager(), it.schedulerProvider(), CompositeDisposable())
    }
    private lateinit var binding: FragmentStudentsListBinding
    lateinit var adapter: StudentsAdapter
    private var batchCode: String? = null
    /**
     * Defaults to true, so arguments without PARAM_IS_ACTIVE list active students.
     */
    private var isActive = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        batchCode = arguments?.getString("PARAM_BATCH_CODE")
        isActive = arguments?.getBoolean("PARAM_IS_ACTIVE", true) ?: true
        // The view is attached in onCreate and detached in onDestroy, so callbacks can arrive
        // while the fragment has no view; onStudentsLoaded checks for that.
        presenter.view = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentStudentsListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun initViews(view: View) {
        adapter = StudentsAdapter(requireContext(), ArrayList(), 98)
        binding.rvStudents.layoutManager = LinearLayoutManager(requireContext())
        binding.rvStudents.adapter = adapter
        loadStudents(true, arguments?.getString("PARAM_STATUS"))
    }

    override fun onBecomeVisible() {
        // Loads only if nothing has succeeded yet; a failed load leaves isLoaded false, so
        // becoming visible retries.
        if (!isLoaded) loadStudents(true, arguments?.getString("PARAM_STATUS"))
    }

    fun loadStudents(reset: Boolean, status: String?) {
        isLoading = true
        presenter.loadStudents(batchCode, isActive, reset)
    }

    override fun onStudentsLoaded(data: BatchStudentsModel.Data, reset: Boolean) {
        isLoading = false
        isLoaded = true
        // isLoaded is set before this check, so a response after the view is gone still counts as
        // loaded while its students are dropped.
        if (view == null) return
        // With reset false the page is appended to the rows already shown.
        if (reset) adapter.clearStudents()
        adapter.addStudents(data.students)
        // Only a BatchStudentsFragment parent gets the counts; under any other host the safe cast
        // yields null and nothing happens.
        binding.tvEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        (parentFragment as? BatchStudentsFragment)?.updateTabTitles(data.activeCount, data.inactiveCount)
    }

    override fun onStudentsError(message: String?) {
        isLoading = false
        onError(message)
    }

    /** The students' status the tab shows changed; the list follows it from its next load. */
    fun onStatusChanged(status: String?) {
        // Writes into the arguments bundle, so it does nothing when the fragment has no arguments.
        arguments?.putString("PARAM_STATUS", status)
    }

    /**
     * Switches the list to another batch and reloads from the start; the owner id is only stored
     * in the arguments.
     */
    fun updateBatch(batchCode: String?, batchOwnerId: Int) {
        this.batchCode = batchCode
        arguments?.putInt("PARAM_BATCH_OWNER_ID", batchOwnerId)
        loadStudents(true, arguments?.getString("PARAM_STATUS"))
    }

    /** The students whose rows the list shows. */
    fun getStudents(): List<StudentBaseModel> = adapter.students

    override fun onDestroy() {
        presenter.view = null
        // Clearing the presenter's disposable drops requests still running.
        presenter.compositeDisposable.clear()
        super.onDestroy()
    }

    companion object {
        const val TAG = "StudentsListFragment"

        /**
         * Fills every batch argument. Of these, the fragment itself reads PARAM_BATCH_CODE,
         * PARAM_IS_ACTIVE and PARAM_STATUS.
         */
        @JvmStatic
        fun newBatchInstance(batchShareMessage: String?, batchCode: String?, batchName: String?, batchId: Int,
                             batchOwnerId: Int, isOnlineBatch: Boolean, status: String?,
                             coownerSettings: BatchCoownerSettings?, selectable: Boolean, isActive: Boolean,
                             hideStatus: Boolean) = StudentsListFragment().apply {
            arguments = Bundle().apply {
                putString("PARAM_BATCH_SHARE_MESSAGE", batchShareMessage)
                putString("PARAM_BATCH_CODE", batchCode)
                putString("PARAM_BATCH_NAME", batchName)
                putInt("PARAM_BATCH_ID", batchId)
                putInt("PARAM_BATCH_OWNER_ID", batchOwnerId)
                putBoolean("PARAM_IS_ONLINE_BATCH", isOnlineBatch)
                putString("PARAM_STATUS", status)
                putParcelable("param_coowner_settings", coownerSettings)
                putBoolean("PARAM_SELECTABLE", selectable)
                putBoolean("PARAM_IS_ACTIVE", isActive)
                putBoolean("PARAM_HIDE_STATUS", hideStatus)
            }
        }

        /**
         * Sets no PARAM_BATCH_CODE, so batchCode stays null and every load reaches the presenter
         * with a null code.
         */
        @JvmStatic
        fun newCourseInstance(isOnlineCourse: Boolean, courseId: Int, status: String?,
                              coownerSettings: BatchCoownerSettings?, selectable: Boolean, isActive: Boolean) =
            StudentsListFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("PARAM_IS_ONLINE_COURSE", isOnlineCourse)
                    putInt("PARAM_COURSE_ID", courseId)
                    putString("PARAM_STATUS", status)
                    putParcelable("param_coowner_settings", coownerSettings)
                    putBoolean("PARAM_SELECTABLE", selectable)
                    putBoolean("PARAM_IS_ACTIVE", isActive)
                }
            }
    }
}
