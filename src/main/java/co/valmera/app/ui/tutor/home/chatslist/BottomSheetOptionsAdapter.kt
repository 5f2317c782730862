/*
 * Lists bottom-sheet options, each with its text as the title and an icon that Glide loads from
 * the option's icon value. A tap on an option sends its deeplink to the OnOptionSelectedListener
 * given at construction. The adapter keeps the caller's options list rather than a copy and reads
 * it on every count and bind.
 */
package co.valmera.app.ui.tutor.home.chatslist

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.chatV2.BottomSheetOption
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.bumptech.glide.Glide
import co.valmera.app.databinding.ItemBottomSheetOptionBinding

class BottomSheetOptionsAdapter(val options: ArrayList<BottomSheetOption>, val interaction: OnOptionSelectedListener) :
    RecyclerView.Adapter<BottomSheetOptionsAdapter.OptionViewHolder>() {

    interface OnOptionSelectedListener {
        fun onDeeplinkSelected(deeplink: DeeplinkModel)
    }

    class OptionViewHolder(val binding: ItemBottomSheetOptionBinding) : RecyclerView.ViewHolder(binding.root) {
        var titleView: TextView = binding.tvOptionTitle
        var iconView: ImageView = binding.ivOptionIcon

        fun bind(bottomSheetOption: BottomSheetOption) {
            titleView.text = bottomSheetOption.text

            // Glide ties the load to the view's context, and loading into iconView again replaces
            // any earlier request for that view when the holder is rebound.
            Glide.with(itemView.context).load(bottomSheetOption.icon).into(iconView)
        }
    }

    override fun getItemCount(): Int {
        return options.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val bottomSheetOptionItemBinding = ItemBottomSheetOptionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return OptionViewHolder(bottomSheetOptionItemBinding)
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        holder.bind(options[position])

        // The listener is set on the whole row, so a tap anywhere on it, not just on the title or
        // icon, sends the option's deeplink.
        holder.itemView.setOnClickListener {
            interaction.onDeeplinkSelected(options[position].deeplink)
        }
    }
}
