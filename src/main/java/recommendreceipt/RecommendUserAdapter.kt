/*
 * The rows are the pages passed to updateUsers. The selection lives apart, in a map keyed by user
 * id, so it survives replaced rows, paging and recycled views. Each row is a plain CheckBox. On
 * bind its checked state is read from that map, and on each toggle it is written back.
 */
package recommendreceipt

import android.content.Context
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser

/** The users a course can be recommended to, each with a check box; selection is kept by user id. */
class RecommendUserAdapter(private val context: Context, private val selectable: Boolean) :
    RecyclerView.Adapter<RecommendUserAdapter.UserViewHolder>() {

    private val users = ArrayList<RecommendUser>()
    /**
     * Linked, so getSelectedUsers lists users in the order they were first selected. A repeated id
     * replaces the stored user but keeps its place.
     */
    private val selected = LinkedHashMap<Int, RecommendUser>()

    /** With append the page is added after the rows shown, otherwise it replaces them. */
    fun updateUsers(append: Boolean, list: ArrayList<RecommendUser>) {
        if (!append) users.clear()
        users.addAll(list)
        notifyDataSetChanged()
    }

    fun setSelected(list: ArrayList<RecommendUser>) {
        // Adds to the existing selection rather than replacing it.
        list.forEach { selected[it.id] = it }
        notifyDataSetChanged()
    }

    fun clearSelection() {
        selected.clear()
        notifyDataSetChanged()
    }

    /**
     * A copy, so the caller can change it without touching the selection.
     */
    fun getSelectedUsers() = ArrayList(selected.values)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        UserViewHolder(CheckBox(context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val user = users[position]
        // Cleared first, so setting isChecked for the new user does not fire the listener left
        // from the row's previous user.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.text = user.name
        // When selectable is false the boxes are disabled but still show the saved selection.
        holder.checkBox.isEnabled = selectable
        holder.checkBox.isChecked = selected.containsKey(user.id)
        holder.checkBox.setOnCheckedChangeListener { _, checked ->
            if (checked) selected[user.id] = user else selected.remove(user.id)
        }
    }

    override fun getItemCount() = users.size

    class UserViewHolder(val checkBox: CheckBox) : RecyclerView.ViewHolder(checkBox)
}
