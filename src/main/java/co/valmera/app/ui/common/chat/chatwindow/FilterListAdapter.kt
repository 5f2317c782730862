/*
 * Shows a checkable list of UserType rows and tracks the selected ones in a map keyed by UserType
 * id. Tapping a row's root layout flips its selection, but only while selectionChecker allows it.
 * The change is written to the map and reported to changeListener with the position and limit, and
 * then the row is rebound so its checkbox matches the map. setSelectedUsers replaces the map and
 * rebinds every row. The visible row count is capped unless showAll is set.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.chatV2.filters.UserType
import java.util.HashMap
import kotlin.math.min
import co.valmera.app.databinding.ItemFilterListBinding

class FilterListAdapter(private val context: Context, private val userTypes: List<UserType>, private val limit: Int, private val showAll: Boolean, private val changeListener: FilterItemListener, var selectionChecker: SelectionChecker) : RecyclerView.Adapter<FilterListAdapter.CheckViewHolder>() {

    /**
     * Entries that share an id count as one selection. After setSelectedUsers, toggles write into
     * the caller's own map instance.
     */
    private var selectedUsers: HashMap<Int, UserType> = HashMap()

    interface FilterItemListener {
        fun onCheckChanged(position: Int, limit: Int, isChecked: Boolean)
    }

    interface SelectionChecker {
        fun isCheckEnabled(): Boolean
    }

    inner class CheckViewHolder(val binding: ItemFilterListBinding) : RecyclerView.ViewHolder(binding.root) {

        val nameView: TextView = binding.filterName
        val checkBox: CheckBox = binding.filterCheckbox
        private val rootLayout:LinearLayout = binding.rootLl

        init {
            rootLayout.setOnClickListener {
                toggleSelection(it)
            }
        }

        private fun toggleSelection(view: View) {
            if(selectionChecker.isCheckEnabled()) {
                // The checkbox decides the direction: a checked box means deselect. This works
                // because onBindViewHolder keeps the box in step with the map.
                if (checkBox.isChecked) {
                    selectedUsers.remove(userTypes[adapterPosition].id)
                    changeListener.onCheckChanged(adapterPosition, limit, false)
                } else {
                    selectedUsers[userTypes[adapterPosition].id] = userTypes[adapterPosition]
                    changeListener.onCheckChanged(adapterPosition, limit, true)
                }
                // Rebinding this row refreshes its checkbox from the map that was just changed.
                notifyItemChanged(adapterPosition)
            }
        }
    }

    override fun onBindViewHolder(holder: CheckViewHolder, position: Int) {
        holder.nameView.text = userTypes[position].name
        // The box is checked exactly when this row's id is a key in the map.
        holder.checkBox.isChecked = selectedUsers[userTypes[position].id] != null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheckViewHolder {
        val binding = ItemFilterListBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return CheckViewHolder(binding)
    }

    fun setSelectedUsers(hashMap: HashMap<Int, UserType>) {
        selectedUsers = hashMap
        notifyDataSetChanged()
    }

    // Unless every entry is requested, at most five are shown
    override fun getItemCount(): Int {
        return if (showAll) { userTypes.size } else { min(userTypes.size, 5) }
    }
}
