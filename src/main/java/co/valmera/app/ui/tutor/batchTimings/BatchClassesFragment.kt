/*
 * Shows one weekday's class timings for a batch and lets permitted users add, edit or remove them.
 * The fragment attaches itself to an injected presenter, asks it to fetch timings for its tab and
 * batch, and redraws either a list or an empty state when the presenter calls back. Tapping a
 * row's options opens a bottom sheet whose choice launches an edit screen or a delete
 * confirmation. Adding a class builds an intent that is handed to the host activity, while edits
 * return here through onActivityResult to trigger a reload. The batch identity and permission
 * flags arrive as arguments and are copied into fields in onAttach, before any view setup runs.
 */
package co.valmera.app.ui.tutor.batchTimings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.tutor.createclass.CreateClassActivity
import co.valmera.app.ui.tutor.createclass.UpdateClassActivity
import analytics.Analytics
import d9.BaseFragment
import k9.BottomSheetHelper
import k9.BottomSheetListener
import co.valmera.app.databinding.FragmentBatchClassesBinding
import dialogs.AlertDialog2
import utils.AppConstants
import mj.Logger
import jc.ViewUtils
import of.TimingAdapter
import javax.inject.Inject
import ze.BatchClassesPresenter
import ze.BatchClassesView

class BatchClassesFragment : BaseFragment(), BatchClassesView, BottomSheetListener {

    companion object {

        fun newInstance(
            tabId: Int,
            batchID: Int,
            courseId: Int,
            batchCode: String,
            batchName: String,
            batchOwnerId: Int,
            canEdit: Boolean,
            batchOwnerName : String,
            batchOwnerUid: Int
        ): BatchClassesFragment {
            // The keys written here must match the ones read back in onAttach; a renamed key
            // silently reads as 0, empty or false there.
            val args = Bundle()
            args.putInt("EXTRA_TAB_ID", tabId)
            args.putInt("EXTRA_BATCH_ID", batchID)
            args.putInt("EXTRA_COURSE_ID", courseId)
            args.putString("EXTRA_BATCH_CODE", batchCode)
            args.putString("EXTRA_BATCH_NAME", batchName)
            args.putInt("EXTRA_BATCH_OWNER_ID", batchOwnerId)
            args.putInt("EXTRA_BATCH_OWNER_UID", batchOwnerUid)
            args.putString("EXTRA_BATCH_OWNER_NAME", batchOwnerName)
            args.putBoolean("EXTRA_CAN_EDIT", canEdit)

            val fragment = BatchClassesFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Created in setupViews with this fragment as its listener, so picks from the sheet come back
     * to onBottomSheetItemSelected.
     */
    private var bottomSheet: BottomSheetHelper? = null

    @Inject
    lateinit var presenter: BatchClassesPresenter<BatchClassesView>

    private lateinit var binding: FragmentBatchClassesBinding
    var listener: OnIntentListener? = null
    /**
     * The -1 defaults survive only when no arguments bundle exists; a missing key in a present
     * bundle reads as 0 through Bundle.getInt.
     */
    var tabId: Int = -1
    var batchId: Int = -1
    var courseId: Int = -1
    var canEdit: Boolean = false
    var batchOwnerId: Int = -1
    var batchOwnerUid: Int = -1
    var batchOwnerName = ""
    var batchCode: String = ""
    var batchName: String = ""

    /**
     * The host activity must implement this, or onAttach throws; it receives the create-class
     * intent instead of this fragment starting it.
     */
    interface OnIntentListener {
        fun onIntentReady(intent: Intent)
    }

    override fun showLoading() {
        // Setting the flag only when it is off avoids resetting an indicator the user's pull
        // already started.
        if (!binding.swipeToRefresh.isRefreshing)
            binding.swipeToRefresh.isRefreshing = true
    }

    override fun hideLoading() {
        binding.swipeToRefresh.isRefreshing = false
    }

    // Falls back to the base fragment's loader instead of the swipe refresh indicator
    override fun showBaseLoading() {
        super.showLoading()
    }

    // Falls back to the base fragment's loader instead of the swipe refresh indicator
    override fun hideBaseLoading() {
        super.hideLoading()
    }

    override fun showEmptyState() {
        binding.emptyView.llEmptyView.visibility = View.VISIBLE
        binding.rvBatchTiming.visibility = View.GONE
        // Forces the shared empty-view icon to 112dp square, replacing whatever layout params the
        // included layout had.
        binding.emptyView.ivEmptyIcon.layoutParams =
            LinearLayout.LayoutParams(ViewUtils.dpToPx(112f), ViewUtils.dpToPx(112f))
        binding.emptyView.ivEmptyIcon.setImageResource(R.drawable.ic_calendar_outline)
        binding.emptyView.tvEmptyTitle.text = getString(R.string.no_classes)
        // The hint to tap add shows only for a tutor who can edit, while the add button below
        // depends on canEdit alone.
        if (presenter.isTutor() && canEdit) {
            binding.emptyView.tvEmptySubtitle.text = getString(R.string.click_add_to_create_class)
            binding.emptyView.tvEmptySubtitle.visibility = View.VISIBLE
        } else binding.emptyView.tvEmptySubtitle.visibility = View.GONE
        binding.emptyView.btnAllBatches.text = getString(R.string.add_classes)
        binding.fabCreateClass.hide()
        binding.emptyView.btnAllBatches.visibility = if (canEdit) View.VISIBLE else View.GONE
    }

    override fun showTimings() {
        binding.emptyView.llEmptyView.visibility = View.GONE
        binding.rvBatchTiming.visibility = View.VISIBLE
        binding.emptyView.btnAllBatches.visibility = View.GONE
        if (canEdit)
            binding.fabCreateClass.show()
        else
            binding.fabCreateClass.hide()
        // A new adapter is built on every call from the presenter's current list, so each reload
        // replaces the whole list; row options are enabled only for a tutor with edit rights.
        val adapter = TimingAdapter(
            requireContext(),
            presenter.getTimings(),
            1,
            presenter.isTutor() && canEdit
        )
        adapter.setListener(this)
        binding.rvBatchTiming.adapter = adapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentBatchClassesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setupViews(view: View) {
        // code to setup your views
        registerPresenter()
        binding.rvBatchTiming.layoutManager = LinearLayoutManager(context)
        bottomSheet = BottomSheetHelper(childFragmentManager, this)
        // Loads only when the fragment is visible and nothing has been loaded yet, so hidden tabs
        // defer their first fetch.
        if (isFragmentVisible && !isDataLoaded())
            refreshTimings()

        binding.swipeToRefresh.setOnRefreshListener { refreshTimings() }

        binding.fabCreateClass.setOnClickListener {
            trackEvent("batch_timetable_add_class_click")
            openCreateClass()
        }
        binding.emptyView.btnAllBatches.setOnClickListener {
            Analytics.logEvent(
                event = "Timetable_add new class click",
                hashMap = buildAnalyticsParams(),
                context = requireContext()
            )

            openCreateClass()
        }
        // Re-applies the edit restriction after listeners are set, so a non-editor never sees the
        // add controls even before data arrives.
        if (!canEdit) {
            binding.emptyView.btnAllBatches.visibility = View.GONE
            binding.fabCreateClass.hide()
        }
    }

    fun buildAnalyticsParams(): HashMap<String, Any> {
        return HashMap<String, Any>().apply {
            // A batch id of -1 means no batch, so the event is keyed by course instead; batchId 12
            // with code "B1" gives BatchId and BatchCode, while batchId -1 with courseId 5 gives
            // only CourseId 5.
            if (batchId != -1) {
                put("BatchId", batchId)
                put("BatchCode", batchCode)
            } else put("CourseId", courseId)

            if (presenter.isTutor())
                put("tutorId", presenter.dataManager.getTutorId())
        }
    }

    fun openCreateClass() {
        // Blocks only when both checks fail: edit rights from the arguments or a presenter grant
        // for the batch owner is enough.
        if (!canEdit && !presenter.hasBatchPermission(batchOwnerId)) {
            showToastRes(R.string.no_permission);
            return
        }
        // A class needs a real course; both -1 and the NO flag value count as no course and lead
        // to the toast below.
        if (courseId != -1 && courseId != AppConstants.FlagValue.NO.value) {
            val intent = Intent(requireContext(), CreateClassActivity::class.java).apply {
                putExtra("PARAM_BATCH_CODE", batchCode)
                putExtra("PARAM_BATCH_NAME", batchName)
                putExtra("PARAM_COURSE_ID", courseId)
                putExtra("PARAM_BATCH_ID", batchId)
                putExtra("PARAM_BATCH_OWNER_ID", batchOwnerId)
                putExtra("PARAM_BATCH_OWNER_NAME", batchOwnerName)
                putExtra("PARAM_BATCH_OWNER_UID", batchOwnerUid)
                // The tab index picks the preselected day, counting from Sunday: tab 0 is Sunday,
                // tab 3 is Wednesday, tab 6 is Saturday, and any other index falls back to Monday.
                when (tabId) {
                    0 -> {
                        putExtra("PARAM_DAY_SELECTED", AppConstants.WeekDay.SUNDAY.dayNumber)
                        putExtra("PARAM_DAY_SELECTED_STR", getString(R.string.sunday))
                    }
                    1 -> {
                        putExtra("PARAM_DAY_SELECTED", AppConstants.WeekDay.MONDAY.dayNumber)
                        putExtra("PARAM_DAY_SELECTED_STR", getString(R.string.monday))
                    }
                    2 -> {
                        putExtra("PARAM_DAY_SELECTED", AppConstants.WeekDay.TUESDAY.dayNumber)
                        putExtra("PARAM_DAY_SELECTED_STR", getString(R.string.tuesday))
                    }
                    3 -> {
                        putExtra("PARAM_DAY_SELECTED", AppConstants.WeekDay.WEDNESDAY.dayNumber)
                        putExtra("PARAM_DAY_SELECTED_STR", getString(R.string.wednesday))
                    }
                    4 -> {
                        putExtra("PARAM_DAY_SELECTED", AppConstants.WeekDay.THURSDAY.dayNumber)
                        putExtra("PARAM_DAY_SELECTED_STR", getString(R.string.thursday))
                    }
                    5 -> {
                        putExtra("PARAM_DAY_SELECTED", AppConstants.WeekDay.FRIDAY.dayNumber)
                        putExtra("PARAM_DAY_SELECTED_STR", getString(R.string.friday))
                    }
                    6 -> {
                        putExtra("PARAM_DAY_SELECTED", AppConstants.WeekDay.SATURDAY.dayNumber)
                        putExtra("PARAM_DAY_SELECTED_STR", getString(R.string.saturday))
                    }
                    else -> {
                        putExtra("PARAM_DAY_SELECTED", AppConstants.WeekDay.MONDAY.dayNumber)
                        putExtra("PARAM_DAY_SELECTED_STR", getString(R.string.monday))
                    }
                }
            }

            // If no listener is set, nothing is launched and no message is shown.
            listener?.onIntentReady(intent)
        } else {
            showToast(getString(R.string.please_add_course_subject))
        }
    }

    override fun onBottomSheetItemSelected(item: MyBottomSheetDTO, position: String?) {

        // The position arrives as the string built in showClassOptions; a null becomes -1, and
        // non-numeric text would make toInt throw.
        val pos = position?.toInt() ?: -1
        // Repeats the permission check from openCreateClass, since the sheet can be reached from
        // any row the adapter exposes.
        if (!canEdit && !presenter.hasBatchPermission(batchOwnerId)) {
            Toast.makeText(context, R.string.no_permission, Toast.LENGTH_LONG).show()
            return
        }

        // Item ids 1 and 2 are the ones assigned in showClassOptions; any other id does nothing.
        when (item.itemId) {
            1 -> {

                Analytics.logEvent(
                    event = "Timetable_edit class click",
                    hashMap = buildAnalyticsParams(),
                    context = requireContext()
                )

                // Request code 9435 is the one onActivityResult checks to decide whether to reload
                // after an edit.
                startActivityForResult(
                    Intent(context, UpdateClassActivity::class.java).apply {
                        putExtra("PARAM_BATCH_CODE", batchCode)
                        putExtra("PARAM_COURSE_ID", courseId)
                        putExtra("PARAM_BATCH_ID", batchId)
                        putExtra("PARAM_BATCH_OWNER_ID", batchOwnerId)
                        putExtra("PARAM_BATCH_OWNER_UID", batchOwnerUid)
                        putExtra("PARAM_BATCH_OWNER_NAME", batchOwnerName)
                        putExtra(
                            "PARAM_TIMING",
                            presenter.getTimings()[pos] as Parcelable
                        )
                    },
                    9435
                )
            }
            2 -> {
                Analytics.logEvent(
                    event = "Timetable_remove class click",
                    hashMap = buildAnalyticsParams(),
                    context = requireContext()
                )

                // The sheet is closed before the dialog opens so the two do not stack.
                bottomSheet?.dismiss()
                AlertDialog2(
                    context = requireContext(),
                    requestCode = 1,
                    drawableResID = R.drawable.ic_delete_dialog,
                    title = getString(R.string.remove_confirmation),
                    alertMessage = getString(R.string.are_you_sure_to_delete_class),
                    confirmBtnText = getString(R.string.yes_remove),
                    callback = object : AlertDialog2.ConfirmDialogListener {
                        override fun onConfirm(requestCode: Int) {
                            // The timing is looked up by position when the user confirms, so it
                            // uses the presenter's list as it is at that moment.
                            presenter.deleteTiming(presenter.getTimings()[pos].id)
                        }

                        override fun onCancel(requestCode: Int) {

                        }
                    }).show()
            }
        }
    }

    /**
     * Marks data loaded right after asking for it, not on success, so setupViews will not repeat
     * the first fetch even if this one fails.
     */
    override fun refreshTimings() {
        presenter.fetchTimings(tabId, batchId)
        setDataLoaded(true)
    }

    fun trackEvent(eventName: String) {

        // Any failure while building or sending the event, such as requireContext on a detached
        // fragment, is logged and not rethrown.
        try {
            val params = HashMap<String, Any>()
            if (presenter.isTutor())
                params["tutor_id"] = presenter.getCurrentUser().id
            if (batchId != -1)
                params["batch_id"] = batchId
            params["batch_name"] = batchName
            params["screen_name"] = "batch_classes_screen"

            Analytics.logEvent(
                eventName,
                params,
                requireContext()
            )
        } catch (e: Exception) {
            Logger.w(e)
        }
    }

    fun registerPresenter() {
        // Injection must come before attachView, as the presenter field is empty until then.
        getAppComponent().inject(this)
        presenter.attachView(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches in onDestroy, not onDestroyView, so callbacks that arrive between the two still
        // reach this fragment.
        presenter.detachView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful return from the edit screen reloads; a cancelled edit or any other
        // request code leaves the list as is.
        if (requestCode == 9435 && resultCode == Activity.RESULT_OK)
            refreshTimings()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnIntentListener) {
            listener = context
        } else {
            // The host check runs before arguments are read, so a wrong host fails at attach time
            // rather than later when adding a class.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }

        // Reading arguments here puts the fields in place before setupViews and any presenter
        // callback use them.
        arguments?.let {
            tabId = it.getInt("EXTRA_TAB_ID")
            batchId = it.getInt("EXTRA_BATCH_ID")
            courseId = it.getInt("EXTRA_COURSE_ID")
            batchOwnerId = it.getInt("EXTRA_BATCH_OWNER_ID")
            batchOwnerUid = it.getInt("EXTRA_BATCH_OWNER_UID")
            batchOwnerName = it.getString("EXTRA_BATCH_OWNER_NAME","")
            batchCode = it.getString("EXTRA_BATCH_CODE", "")
            batchName = it.getString("EXTRA_BATCH_NAME", "")
            canEdit = it.getBoolean("EXTRA_CAN_EDIT", false)
        }
    }

    /**
     * Both options are always offered; the permission check happens only after the user picks one.
     */
    override fun showClassOptions(position: Int) {
        val bottomSheetItems = ArrayList<MyBottomSheetDTO>()
        bottomSheetItems.add(
            MyBottomSheetDTO(
                getString(R.string.edit_class),
                R.drawable.ic_edit_pencil_grey,
                1
            )
        )
        bottomSheetItems.add(
            MyBottomSheetDTO(
                getString(R.string.remove_class),
                R.drawable.ic_chat_delete_new,
                2
            )
        )

        // The row position goes into the sheet as a string and comes back unchanged in
        // onBottomSheetItemSelected.
        bottomSheet?.showOptions(
            bottomSheetItems,
            position.toString()
        )
    }

    override fun retryLoad() {
            // A retry runs the same fetch as a pull to refresh, including marking data as loaded.
            refreshTimings()
    }
}
