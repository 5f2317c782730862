/*
 * Lists assignees and ticks exactly one row, tracked by adapter position; a tapped row is reported
 * to the AssigneeListener. Tapping a different row moves selectedPosition and rebinds every row so
 * the old tick is hidden. Callers can preselect a row by passing findPositionByUserId's result to
 * setSelectedPosition.
 */
package co.valmera.app.ui.common.liveClasses

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.liveClasses.AssigneeData
import jc.ViewUtils
import co.valmera.app.databinding.ItemAssigneeBinding

class AssigneeAdapter(assigneeDataList: ArrayList<AssigneeData>, private val assigneeLiveClassListener: AssigneeListener) : RecyclerView.Adapter<AssigneeAdapter.AssigneeViewHolder>() {

    /**
     * Starts at 0, so the first row is ticked until another is chosen.
     */
    private var selectedPosition = 0
    /**
     * Holds the list passed in, not a copy, so addAssignees also grows the caller's list.
     */
    private var assignees: ArrayList<AssigneeData> = assigneeDataList;

    inner class AssigneeViewHolder(private val binding: ItemAssigneeBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(assigneeData: AssigneeData) {
            binding.apply {
                tvAssignee.text = assigneeData.name

                ivSelectedIcon.visibility = ViewUtils.getVisibility(absoluteAdapterPosition == selectedPosition)
                clRoot.setOnClickListener {
                    // Tapping the row that is already ticked does nothing and does not call the
                    // listener.
                    if (selectedPosition == absoluteAdapterPosition) {
                        return@setOnClickListener
                    }
                    selectedPosition = absoluteAdapterPosition
                    notifyItemRangeChanged(0, assignees.size)
                    assigneeLiveClassListener.onAssigneeSelected(assigneeData)
                }

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssigneeViewHolder {
        return AssigneeViewHolder(
            ItemAssigneeBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
        )
    }

    override fun getItemCount() = assignees.size

    override fun onBindViewHolder(holder: AssigneeViewHolder, position: Int) {
        val assigneeData = assignees[position]
        holder.bind(assigneeData)
    }

    fun setSelectedPosition(position: Int) {
        // Does not rebind rows; the tick moves only on the next bind.
        this.selectedPosition = position
    }

    fun findPositionByUserId(userId: Int?): Int {
        for ((index, assignee) in assignees.withIndex()) {
            if (userId == assignee.userId) {
                return index
            }
        }
        // A null or unmatched userId falls back to index 0, the same row as the default selection.
        return 0
    }

    fun addAssignees(assigneeDataList: ArrayList<AssigneeData>?) {
        assigneeDataList ?: return
        assignees.addAll(assigneeDataList)
        notifyItemRangeChanged(0, assigneeDataList.size)
    }

    interface AssigneeListener {
        fun onAssigneeSelected(assigneeData: AssigneeData)
    }
}
