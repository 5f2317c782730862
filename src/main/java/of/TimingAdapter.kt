/*
 * Binds each Timing of a fixed list to one row, filling in the subject, the time range and the
 * faculty. Taps on a row's options button go to the listener given by setListener, along with the
 * row's position.
 */
package of

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.databinding.ItemTimingBinding
import mj.StringUtils2
import ze.BatchClassesView

/**
 * A batch's classes: subject (or a one-time class's name), start to end time and faculty. The
 * options button shows only when showOptions is set, and opens the listener's class options.
 */
class TimingAdapter(
    private val context: Context,
    private val timings: List<Timing>,
    private val type: Int,
    private val showOptions: Boolean
) : RecyclerView.Adapter<TimingAdapter.TimingViewHolder>() {

    /**
     * Stays null until setListener is called, and until then a tap on the options button does
     * nothing.
     */
    private var listener: BatchClassesView? = null

    fun setListener(listener: BatchClassesView) {
        this.listener = listener
    }

    class TimingViewHolder(val binding: ItemTimingBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TimingViewHolder(ItemTimingBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount() = timings.size

    override fun onBindViewHolder(holder: TimingViewHolder, position: Int) {
        val timing = timings[position]
        // A one-time class's own name comes first; the subject name shows only when className is
        // null.
        holder.binding.tvSubject.text = timing.className ?: timing.subjectName
        holder.binding.tvTime.text =
            "${StringUtils2.getFormattedTime(timing.start)} - ${StringUtils2.getFormattedTime(timing.end)}"
        holder.binding.tvFaculty.text = timing.facultyName
        holder.binding.ivOptions.visibility = if (showOptions) View.VISIBLE else View.GONE
        // The position is read when the tap happens, not when the row is bound, so it matches the
        // row's current place in the list.
        holder.binding.ivOptions.setOnClickListener { listener?.showClassOptions(holder.bindingAdapterPosition) }
    }
}
