/*
 * Binds each permission model to a row with a name, a description and a switch, and reports switch
 * taps to a PermissionChangeListener. updateSwitch sets the switch's state and visibility from the
 * model's status. In type 1 a tap rewrites status to 1 or 0. In other types the tap is undone and
 * only the listener is told.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview.permissions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.ResellPermissionModel

class CourseResellPermissionsAdapter(
    private val context: Context,
    val permissionList: ArrayList<ResellPermissionModel>,
    private val listener: PermissionChangeListener,
    private val type: Int = 0,
    private val inflater: LayoutInflater = LayoutInflater.from(context)
) : RecyclerView.Adapter<CourseResellPermissionsAdapter.PermissionViewHolder>() {

    interface PermissionChangeListener {
        fun onPermissionChanged(permissionModel: ResellPermissionModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PermissionViewHolder {
        return PermissionViewHolder(inflater.inflate(R.layout.item_course_resell_permission, parent, false))
    }

    override fun onBindViewHolder(holder: PermissionViewHolder, position: Int) {
        val model = permissionList[position]
        holder.name.text = model.label
        holder.description.text = model.description

        // Set switch state based on permission model
        holder.permissionSwitch.setOnCheckedChangeListener(null)
        updateSwitch(holder, model.status)

        // Handle switch state changes
        holder.permissionSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (type == 1) {
                // Editable mode stores the new switch state in the model, which the activity later
                // returns as its result.
                model.status = if(isChecked) 1 else 0
                updateSwitch(holder, model.status)
            } else {
                // The switch has already flipped, so resetting it to the unchanged stored status
                // undoes the tap.
                updateSwitch(holder, model.status)
                listener.onPermissionChanged(model)
            }
        }
    }

    /**
     * Status 1 shows a checked switch and 0 an unchecked one. -1 and any other value hide it but
     * keep its space, and leave isChecked as it was.
     */
    fun updateSwitch(holder: PermissionViewHolder, status: Int) {
        when (status) {
            1 -> {
                holder.permissionSwitch.visibility = View.VISIBLE
                holder.permissionSwitch.isChecked = true
            }
            0 -> {
                holder.permissionSwitch.visibility = View.VISIBLE
                holder.permissionSwitch.isChecked = false
            }
            -1 -> {
                holder.permissionSwitch.visibility = View.INVISIBLE
            }
            else -> {
                holder.permissionSwitch.visibility = View.INVISIBLE
            }
        }
    }

    override fun getItemCount(): Int = permissionList.size

    inner class PermissionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_permission_name)
        val description: TextView = itemView.findViewById(R.id.tv_permission_description)
        val permissionSwitch: Switch = itemView.findViewById(R.id.permission_switch)
    }

    /**
     * Replaces the contents in place rather than the list object, since the activity reads
     * permissionList directly for its result.
     */
    fun updatePermissions(permissions: ArrayList<ResellPermissionModel>) {
        permissionList.clear()
        permissionList.addAll(permissions)
        notifyDataSetChanged()
    }
}
