/*
 * Renders UserType options whose selection state lives with the listener, not the adapter. Each
 * bind and each click reads getSelectedUsers and matches items by UserType id. Clicking the name
 * text toggles the item in that map, but only when the listener enables selection. The adapter
 * then reports the new state through onSelectionChanged and redraws every row, so colors and
 * backgrounds follow the map.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.filters.UserType
import java.util.HashMap
import co.valmera.app.databinding.ItemUserTypeBinding
import utils.ImageLoader

class UserTypeAdapter(var context: Context, var userTypes: List<UserType>, private var listener: SelectionListener) : RecyclerView.Adapter<UserTypeAdapter.UserTypeViewHolder>() {

    interface SelectionListener {
        fun isSelectionEnabled(): Boolean
        fun getSelectedUsers(): HashMap<Int, UserType>
        fun onSelectionChanged(position: Int, selected: Boolean)
    }

    class UserTypeViewHolder(val binding: ItemUserTypeBinding) : RecyclerView.ViewHolder(binding.root) {
        val optionsLayout: LinearLayout = binding.llAppDownloadsOption
        val nameView: TextView = binding.tvOptionText
    }

    override fun getItemCount(): Int {
        return userTypes.size
    }

    override fun onBindViewHolder(holder: UserTypeViewHolder, position: Int) {
        val item = userTypes[position]

        holder.nameView.text = item.name

        // Selected rows get the first color pair and background, and all other rows get the
        // second. Both branches set both properties, so a recycled holder never keeps the previous
        // row's style.
        if (listener.getSelectedUsers().containsKey(item.id)) {
            ImageLoader.setTextColors(holder.nameView, "#009AE0", "#009AE0")
            holder.optionsLayout.background = ContextCompat.getDrawable(context, R.drawable.shape_rectangle_filled_lightblue_outline_blue_r6)
        } else {
            ImageLoader.setTextColors(holder.nameView, "#999999", "#999999")
            holder.optionsLayout.background = ContextCompat.getDrawable(context, R.drawable.shape_rectangle_filled_white_outline_gray_r6)
        }

        // The click listener is set again on each bind so that it captures the item and position
        // of this bind.
        holder.nameView.setOnClickListener {
            optionClickHandler(item, position, it)
        }
    }

    private fun optionClickHandler(item: UserType, position: Int, view: View) {
        if (listener.isSelectionEnabled()) {
            when {
                // Example: if id 3 is already in the map, it is removed and onSelectionChanged
                // receives false. Otherwise the item is added and onSelectionChanged receives
                // true.
                listener.getSelectedUsers().containsKey(item.id) -> {
                    listener.getSelectedUsers().remove(item.id)
                }
                else -> {
                    listener.getSelectedUsers()[item.id] = userTypes[position]
                }
            }
            listener.onSelectionChanged(position, listener.getSelectedUsers().containsKey(item.id))
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserTypeViewHolder {
        val binding = ItemUserTypeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return UserTypeViewHolder(binding)
    }
}
