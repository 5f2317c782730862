/*
 * Lists sign-up students with a checkbox in selection mode or a more button otherwise. Each tick
 * or untick updates one of two id maps, chosen by whether select-all was used outside a search.
 * Each change then tells the listener whether every listed row now counts as chosen.
 */
package co.valmera.app.ui.tutor.signups

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.signups.SignUpsStudentModel
import co.valmera.app.databinding.ItemSignUpBinding
import jc.toVisibility

/**
 * The sign-ups' rows. With select-all on (and no search active) every student counts as chosen and
 * an untick is kept apart in selectedBatches(); otherwise each tick is kept in selectedStudents().
 */
class SignUpsAdapter(
    private val items: ArrayList<SignUpsStudentModel>,
    private val listener: Listener,
    private var selectionMode: Boolean
) : RecyclerView.Adapter<SignUpsAdapter.ViewHolder>() {

    interface Listener {
        fun onProfileClicked(signUpsStudentModel: SignUpsStudentModel?)
        fun onMoreClicked(view: View, userBaseModel: SignUpsStudentModel)
        fun onSelectionChanged(allSelected: Boolean)
    }

    class ViewHolder(val binding: ItemSignUpBinding) : RecyclerView.ViewHolder(binding.root)

    private val checked = HashMap<Int, Boolean>()
    /**
     * Ids unticked after a select-all outside a search; read only while allChosen is true, checked
     * otherwise.
     */
    private val unchecked = HashMap<Int, Boolean>()
    private var allChosen = false
    private var selectionActive = false

    fun selectedStudents(): Map<Int, Boolean> = checked

    fun selectedBatches(): Map<Int, Boolean> = unchecked

    /**
     * Appends to the current rows; call clearItems first to replace them.
     */
    fun setItems(list: List<SignUpsStudentModel>) {
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    fun setSelectionMode(selectionMode: Boolean) {
        this.selectionMode = selectionMode
        // Leaving selection mode drops every tick and the select-all state.
        if (!selectionMode) {
            checked.clear()
            unchecked.clear()
            allChosen = false
        }
        notifyDataSetChanged()
    }

    fun setSelectionActive(active: Boolean) {
        selectionActive = active
    }

    fun selectAll(selectAll: Boolean) {
        checked.clear()
        unchecked.clear()
        if (selectionActive) {
            // During a search only the ids shown are stored, e.g. a search showing ids 4 and 7
            // leaves checked as {4, 7}.
            if (selectAll) items.forEach { checked[it.id] = true }
            allChosen = false
        } else allChosen = selectAll
        notifyDataSetChanged()
        listener.onSelectionChanged(isAllSelected())
    }

    /**
     * E.g. after select-all, unticking id 2 stores it in unchecked, so isChecked(2) is false and
     * every other id is true.
     */
    private fun isChecked(id: Int) = if (allChosen) !unchecked.containsKey(id) else checked.containsKey(id)

    /**
     * An empty list never counts as all selected.
     */
    private fun isAllSelected() = items.isNotEmpty() && items.all { isChecked(it.id) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemSignUpBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val student = items[position]
        with(holder.binding) {
            tvName.text = student.name
            tvMobile.text = student.mobile
            cbSelect.visibility = selectionMode.toVisibility()
            ivMore.visibility = (!selectionMode).toVisibility()
            // Dropping the old listener first keeps the recycled row's previous callback, tied to
            // another student, from firing on the next line.
            cbSelect.setOnCheckedChangeListener(null)
            cbSelect.isChecked = isChecked(student.id)
            cbSelect.setOnCheckedChangeListener { _, isChecked ->
                if (allChosen) {
                    if (isChecked) unchecked.remove(student.id) else unchecked[student.id] = true
                } else {
                    if (isChecked) checked[student.id] = true else checked.remove(student.id)
                }
                listener.onSelectionChanged(isAllSelected())
            }
            ivMore.setOnClickListener { listener.onMoreClicked(it, student) }
            root.setOnClickListener {
                // A row tap in selection mode flips the checkbox, which runs the callback set
                // above.
                if (selectionMode) cbSelect.isChecked = !cbSelect.isChecked else listener.onProfileClicked(student)
            }
        }
    }
}
