/*
 * Keeps the full student list and a shown subset, and decides each tick from the mode. With
 * allSelected a student is ticked unless its id is in unselectedIds; without it a student is
 * ticked only if its id is in selectedIds. setChecked always updates both sets together. After
 * each change the listener learns whether every shown row is ticked, which drives the select-all
 * box.
 */
package co.valmera.app.ui.tutor.createtest.assignTest

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.databinding.ItemAssignStudentBinding

/**
 * The batch's students with a tick each. In all-selected mode the ticks are kept as exclusions
 * (unselected ids), otherwise as the selected ids; a search narrows the rows shown.
 */
class StudentListAdapter(
    private val students: MutableList<StudentBaseModel>,
    private val listener: OnSelectAllListener
) : RecyclerView.Adapter<StudentListAdapter.StudentViewHolder>() {

    interface OnSelectAllListener {
        fun onSelectAllChanged(isChecked: Boolean)
    }

    /**
     * The rows on screen, rebuilt by filter(); adapter positions index this list.
     */
    private val shown = ArrayList<StudentBaseModel>()
    private val selectedIds = mutableSetOf<Int>()
    private val unselectedIds = mutableSetOf<Int>()
    /**
     * false means explicit mode, where only selectedIds counts as ticked.
     */
    private var allSelected = false
    private var searchActive = false

    /**
     * Returns the adapter's own set, not a copy, so later ticks show up in it.
     */
    fun getSelectedIds() = selectedIds

    fun getUnselectedIds() = unselectedIds

    fun getStudents(): List<StudentBaseModel> = students

    fun isSearchActive() = searchActive

    fun setSearchActive(isSearch: Boolean) {
        searchActive = isSearch
    }

    fun setAllSelected(isAllSelected: Boolean) {
        allSelected = isAllSelected
    }

    /**
     * New students go into both lists as they are, without the current query applied; filter()
     * rebuilds shown from students.
     */
    fun addStudents(list: List<StudentBaseModel>) {
        students.addAll(list)
        shown.addAll(list)
    }

    fun refresh() {
        notifyDataSetChanged()
        // An empty shown list gives false, so a search with no matches never reports everything
        // selected.
        listener.onSelectAllChanged(shown.isNotEmpty() && shown.all { isChecked(it) })
    }

    /** Shows the students whose name holds the query; null shows them all and ends the search. */
    fun filter(query: String?) {
        shown.clear()
        // A non-null query leaves searchActive as the caller set it through setSearchActive. An
        // empty query matches every student, because every name contains the empty string.
        if (query == null) {
            searchActive = false
            shown.addAll(students)
        } else {
            shown.addAll(students.filter { it.name?.contains(query, ignoreCase = true) == true })
        }
        refresh()
    }

    /** Outside a search this switches all-selected mode; during one it ticks the rows shown. */
    fun selectAll(checked: Boolean) {
        if (!searchActive) {
            // Example: selectAll(true) outside a search clears both sets, so every student, shown
            // or not, counts as ticked until one is unticked.
            allSelected = checked
            selectedIds.clear()
            unselectedIds.clear()
        } else {
            // Example: a search shows ids 3 and 5; selectAll(true) adds both to selectedIds and
            // removes them from unselectedIds, and every other student keeps its state.
            shown.forEach { setChecked(it, checked) }
        }
        refresh()
    }

    /**
     * Example: in allSelected mode with unselectedIds {7}, everyone but 7 is ticked; in explicit
     * mode with selectedIds {7}, only 7 is ticked.
     */
    private fun isChecked(student: StudentBaseModel) =
        if (allSelected) student.studentId !in unselectedIds else student.studentId in selectedIds

    private fun setChecked(student: StudentBaseModel, checked: Boolean) {
        if (checked) {
            selectedIds.add(student.studentId)
            unselectedIds.remove(student.studentId)
        } else {
            selectedIds.remove(student.studentId)
            unselectedIds.add(student.studentId)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        StudentViewHolder(ItemAssignStudentBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: StudentViewHolder, position: Int) {
        val student = shown[position]
        holder.binding.cbStudent.text = student.name
        holder.binding.cbStudent.isChecked = isChecked(student)
        holder.binding.cbStudent.setOnClickListener {
            // The checkbox has already flipped when the click listener runs, so its current state
            // is the new choice to store.
            setChecked(student, holder.binding.cbStudent.isChecked)
            // Any row that can be tapped is in shown, so shown is not empty here.
            listener.onSelectAllChanged(shown.all { isChecked(it) })
        }
    }

    override fun getItemCount() = shown.size

    class StudentViewHolder(val binding: ItemAssignStudentBinding) : RecyclerView.ViewHolder(binding.root)
}
