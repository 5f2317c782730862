/*
 * Binds a list of permission models, each shown as its text and one of two icons chosen by
 * isAllowed. The list is only read here, never changed.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.faculty.FacultyPermissionTextModel

/** The rights of a faculty: a tick for what they may do, a cross for what they may not. */
class FacultyPermissionAdapter(
    private val context: Context,
    private val permissions: ArrayList<FacultyPermissionTextModel>
) : RecyclerView.Adapter<FacultyPermissionAdapter.PermissionViewHolder>() {

    /**
     * Inflated with the constructor's context.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PermissionViewHolder(LayoutInflater.from(context).inflate(R.layout.item_faculty_permission, parent, false))

    override fun onBindViewHolder(holder: PermissionViewHolder, position: Int) {
        val permission = permissions[position]
        holder.text.text = permission.text
        // The icon is set on every bind, so a recycled row always shows this permission's state.
        holder.icon.setImageResource(if (permission.isAllowed) R.drawable.ic_permission_allowed else R.drawable.ic_permission_denied)
    }

    override fun getItemCount() = permissions.size

    /**
     * Views are found once when the holder is made and reused on each bind.
     */
    class PermissionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.iv_permission)
        val text: TextView = itemView.findViewById(R.id.tv_permission)
    }
}
