/*
 * Reads a batch and its weekly timings from the arguments that newInstance builds. loadData then
 * writes a heading and one tappable line per timing into a plain layout. If the host activity
 * implements BatchOverviewListener, it learns whether any timings exist, and a tap on a line asks
 * it to open the full timings. initViews only forwards to loadData, so the first show and any
 * reload run the same steps.
 */
package overview

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.days.Day
import co.valmera.app.databinding.FragmentBatchTabListBinding
import d9.BaseFragment

/** A student's batch tab: the batch's name and code, then one line per weekly class; a tap opens the timings. */
class BatchOverviewFragment : BaseFragment() {
    /** The batch screen that hosts this tab. */
    interface BatchOverviewListener {
        fun onTimingsLoaded(timings: ArrayList<Day>, isEditMode: Boolean)
        fun onTimingsEmpty()
        fun openBatchTimings()
        fun showAnnouncementsTab()
        fun refreshOverviewFragment()
    }

    private lateinit var binding: FragmentBatchTabListBinding
    private var listener: BatchOverviewListener? = null
    private var batch: BatchList? = null
    private var timings: ArrayList<Timing>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host becomes the listener only if it implements the interface; otherwise every
        // callback is skipped.
        listener = context as? BatchOverviewListener
        batch = arguments?.getParcelable("param_batch_details")
        timings = arguments?.getParcelableArrayList("param_timings")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentBatchTabListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun initViews(view: View) = loadData()

    override fun loadData() {
        // With no batch, nothing is drawn and the tab is not marked as loaded.
        val batch = batch ?: return
        setDataLoaded(true)
        binding.tvHeading.text = getString(R.string.batch_overview_heading, batch.name, batch.batchCode, batch.currentStudentsCount ?: 0)
        binding.tvHeading.visibility = View.VISIBLE
        // Clears the lines from an earlier load so that a reload does not add them twice.
        binding.layoutItems.removeAllViews()
        val days = Day.getDaysList(true)
        for (timing in timings ?: arrayListOf()) {
            val line = TextView(requireContext())
            // A timing whose day id matches no entry in the list shows an empty day name.
            val day = days.firstOrNull { it.id == timing.day }?.name ?: ""
            line.text = getString(R.string.batch_timing_line, day, timing.start, timing.end, timing.subjectName ?: "")
            line.setPadding(0, 16, 0, 16)
            line.setOnClickListener { listener?.openBatchTimings() }
            binding.layoutItems.addView(line)
        }
        binding.tvEmpty.visibility = if (timings.isNullOrEmpty()) View.VISIBLE else View.GONE
        // Both branches test the same timings that decide tvEmpty's visibility, so the host hears
        // exactly one of the two outcomes per load.
        if (timings.isNullOrEmpty()) listener?.onTimingsEmpty() else listener?.onTimingsLoaded(days, false)
    }

    companion object BatchOverviewFragmentCompanion {
        fun getTabName() = "BatchOverviewFragment"

        fun newInstance(batch: BatchList?, timings: ArrayList<Timing>?) = BatchOverviewFragment().apply {
            arguments = Bundle().apply {
                putParcelable("param_batch_details", batch)
                putParcelableArrayList("param_timings", timings)
            }
        }
    }
}
