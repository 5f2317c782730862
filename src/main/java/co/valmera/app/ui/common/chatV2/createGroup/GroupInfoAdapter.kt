/*
 * Binds a list of chat group members to rows that show name, avatar with initials, an optional
 * sub-name and a role label. The mode and isEditable values decide whether the options and
 * reply-status icons are shown. A tap on the avatar always calls onMemberOptionsClicked. A tap on
 * the row calls onMemberClicked only when the mode and the member's admin flag allow it.
 * updateUsers changes the same list the caller passed in and redraws every row.
 */
package co.valmera.app.ui.common.chatV2.createGroup

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.Permissions
import utils.AppConstants
import utils.ImageLoader

/**
 * users is kept by reference and changed in place by updateUsers, so the caller's ArrayList
 * changes with it.
 */
class GroupInfoAdapter(
    private var context: Context, private var users: ArrayList<ChatUser>,
    private var listener: GroupMemberListener, private var mode: Int,
    private var isEditable: Boolean
) :
    RecyclerView.Adapter<GroupInfoAdapter.ParticipantViewHolder>() {

    interface GroupMemberListener {
        fun onMemberClicked(user: ChatUser)
        fun onMemberOptionsClicked(user: ChatUser)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
        val user = users[position]
        // Holders are recycled, so every view that a branch below may hide has to be set again on
        // each bind.
        holder.itemView.visibility = View.VISIBLE
        holder.userImage.setOnClickListener {
            listener.onMemberOptionsClicked(user)
        }
        holder.participantName.text = user.name
        ImageLoader.loadImageWithInitials(holder.userImage, user.imageUrl, user.name)
        // TextUtils.isEmpty is true for both null and "", so either hides the description row.
        if (TextUtils.isEmpty(user.subName)) {
            holder.description.visibility = View.GONE
        } else {
            holder.description.visibility = View.VISIBLE
            holder.description.text = user.subName
        }

        // Mode 8 shows member options only when editable; mode 1 never shows them
        if ((mode != 1 && mode != 8) || (mode == 8 && isEditable)) {
            // Null permissions make isAdmin() null, which does not equal YES.value, so the options
            // icon is shown; INVISIBLE keeps the icon's space in the row.
            if (user.permissions?.isAdmin() == AppConstants.FlagValue.YES.value) {
                holder.optionsIcon.visibility = View.INVISIBLE
            } else {
                holder.optionsIcon.visibility = View.VISIBLE
            }
            // With null permissions the check passes and then fails the == 0 test, so
            // optionsLayout is hidden. An isAdmin value of -1 leaves its visibility untouched.
            if (user.permissions?.isAdmin() != -1) {
                if (user.permissions?.isAdmin() == 0) {
                    holder.optionsLayout.visibility = View.VISIBLE
                } else {
                    holder.optionsLayout.visibility = View.GONE
                }
            }
            // The reply icon shows only when getCanReply() is 0; -1, null and any other value hide
            // it.
            if (user.permissions?.getCanReply() != -1) {
                if (user.permissions?.getCanReply() == 0) {
                    holder.replyStatusIcon.visibility = View.VISIBLE
                } else {
                    holder.replyStatusIcon.visibility = View.GONE
                }
            } else {
                holder.replyStatusIcon.visibility = View.GONE
            }
        } else {
            holder.optionsIcon.visibility = View.INVISIBLE
        }
        // The admin check comes first, so an admin with userType 2 or 3 still gets the admin
        // label. The ?. calls allow the row layout to have no label view.
        if (user.permissions?.isAdmin() == AppConstants.FlagValue.YES.value) {
            holder.permissionLabel?.visibility = View.VISIBLE
            holder.permissionLabel?.text = context.getString(R.string.admin_caps)
            holder.permissionLabel?.setBackgroundColor(ContextCompat.getColor(context, R.color.admin_background))
            holder.permissionLabel?.setTextColor(ContextCompat.getColor(context, R.color.admin_text))
        } else if (user.userType == 2) {
            holder.permissionLabel?.visibility = View.VISIBLE
            holder.permissionLabel?.text = user.label
            holder.permissionLabel?.setBackgroundColor(ContextCompat.getColor(context, R.color.parent_background))
            holder.permissionLabel?.setTextColor(ContextCompat.getColor(context, R.color.parent_text))
        } else if (user.userType == 3) {
            holder.permissionLabel?.visibility = View.VISIBLE
            holder.permissionLabel?.text = user.label
            holder.permissionLabel?.setBackgroundColor(ContextCompat.getColor(context, R.color.faculty_background))
            holder.permissionLabel?.setTextColor(ContextCompat.getColor(context, R.color.faculty_text))
        } else {
            holder.permissionLabel?.visibility = View.GONE
        }

        // In mode 8, taps reach the listener only when editable, admins included. In other modes,
        // only non-admin rows respond, so admin rows ignore taps.
        holder.itemView.setOnClickListener {

            if (mode == 8 && isEditable) {
                listener.onMemberClicked(user)
            } else if (mode != 8 && user.permissions?.isAdmin() != AppConstants.FlagValue.YES.value) {
                listener.onMemberClicked(user)
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_group_info_new, parent, false)
        return ParticipantViewHolder(view)
    }

    /**
     * With isClearList false the new users are added after the old ones; notifyDataSetChanged
     * rebinds every row either way.
     */
    fun updateUsers(list: ArrayList<ChatUser>, isClearList: Boolean) {
        if (isClearList) users.clear()
        users.addAll(list)
        notifyDataSetChanged()
    }

    inner class ParticipantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val participantName: TextView = itemView.findViewById(R.id.tv_participants_name)
        val userImage: ImageView = itemView.findViewById(R.id.iv_user_image)
        val permissionLabel: TextView? = itemView.findViewById(R.id.tv_permmission_label)
        val optionsLayout: LinearLayout = itemView.findViewById(R.id.ll_options)
        val description: TextView = itemView.findViewById(R.id.tv_description)
        val replyStatusIcon: ImageView = itemView.findViewById(R.id.ic_reply_status)
        val optionsIcon: ImageView = itemView.findViewById(R.id.ivOptions)
    }
}
