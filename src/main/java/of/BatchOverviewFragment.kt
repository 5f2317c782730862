/*
 * Overview tab that draws the batch it holds as a heading and one TextView per weekly timing. The
 * batch comes from the arguments newInstance sets, which onAttach reads. setBatch can replace it,
 * and so can refreshBatch, which fetches it from the server and redraws. The host activity is the
 * listener only when it implements BatchOverviewListener; otherwise every call to the listener is
 * skipped. Requests live in disposables, which are cleared when the view is destroyed.
 */
package of

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.days.Day
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.databinding.FragmentBatchTabListBinding
import d9.BaseFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** The batch's overview tab: its name, code, students and weekly class timings. */
class BatchOverviewFragment : BaseFragment() {
    interface BatchOverviewListener {
        fun onDaysLoaded(days: ArrayList<Day>?, success: Boolean)
        fun openStudentsTab(showRequested: Boolean)
        fun showBatchUpdate(requestCode: Int, fromSettings: Boolean)
        fun refreshOverviewFragment()
        fun showAnnouncementsTab()
        fun showAttendanceTab()
        fun openBatchTiming()
        fun openBatchSettings()
        fun setArchived(archived: Boolean)
        fun isBatchArchived(): Boolean
        fun getOrganizationDetails(): OrganizationDetails?
    }

    private lateinit var binding: FragmentBatchTabListBinding
    private val disposables = CompositeDisposable()
    private var listener: BatchOverviewListener? = null
    private var batch: BatchList? = null
    private var coownerSettings: BatchCoownerSettings? = null
    private var days: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? BatchOverviewListener
        // Runs on each attach and replaces any batch set earlier through setBatch, so a new batch
        // must be set only after attaching.
        batch = arguments?.getParcelable("param_batch_details")
        coownerSettings = arguments?.getParcelable("param_coowner_settings")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentBatchTabListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun initViews(view: View) {
        // The listener gets the full list of days, marked successful, before the batch is drawn.
        listener?.onDaysLoaded(Day.getDaysList(true), true)
        refreshOverview()
    }

    fun setDays(days: String) {
        this.days = days
    }

    fun setBatch(batch: BatchList?) {
        this.batch = batch
    }

    fun onCoownerSettingsChanged(coownerSettings: BatchCoownerSettings?) {
        this.coownerSettings = coownerSettings
    }

    /** Loads the batch again from the server, as after its timings or students changed. */
    fun refreshBatch() {
        // Without a batch or its code nothing is fetched and isLoading is not set.
        val code = batch?.batchCode ?: return
        val dataManager = getAppComponent().dataManager()
        isLoading = true
        disposables.add(
            dataManager.fetchBatch(dataManager.getAccessToken(), code, batch?.batchId?.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    isLoading = false
                    // The first batch in the answer replaces the held one. An empty answer keeps
                    // the old batch but still redraws.
                    batch = response.data?.firstOrNull() ?: batch
                    refreshOverview()
                }, {
                    isLoading = false
                    onError(it.message)
                })
        )
    }

    /** Shows the batch: the heading, then one line per weekly class. */
    fun refreshOverview() {
        // binding exists only once onCreateView has run. Calls made before the view exists, or
        // after it is gone, just return and leave isLoaded unset.
        if (view == null) return
        val batch = batch ?: return
        binding.tvHeading.text = getString(R.string.batch_overview_heading, batch.name, batch.batchCode, batch.currentStudentsCount ?: 0)
        binding.tvHeading.visibility = View.VISIBLE
        binding.tvHeading.setOnClickListener { listener?.openStudentsTab(false) }
        // Old timing lines are removed first, so redrawing never doubles them.
        binding.layoutItems.removeAllViews()
        val dayNames = Day.getDaysList(true)
        for (timing in batch.timings ?: arrayListOf()) {
            val line = TextView(requireContext())
            // A timing whose day matches no id in the list gets an empty day name.
            val day = dayNames.firstOrNull { it.id == timing.day }?.name ?: ""
            line.text = getString(R.string.batch_timing_line, day, timing.start, timing.end, timing.subjectName ?: "")
            // The 16 is in pixels, not dp, above and below each line.
            line.setPadding(0, 16, 0, 16)
            binding.layoutItems.addView(line)
        }
        // The empty message shows for both a null and an empty timings list.
        binding.tvEmpty.visibility = if (batch.timings.isNullOrEmpty()) View.VISIBLE else View.GONE
        isLoaded = true
    }

    override fun onDestroyView() {
        // Uses clear rather than dispose, so the container can take new requests when the view is
        // created again.
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        const val TAG = "BatchOverviewFragment"

        /**
         * The keys match the ones onAttach reads.
         */
        fun newInstance(batch: BatchList?, coownerSettings: BatchCoownerSettings?) = BatchOverviewFragment().apply {
            arguments = Bundle().apply {
                putParcelable("param_batch_details", batch)
                putParcelable("param_coowner_settings", coownerSettings)
            }
        }
    }
}
