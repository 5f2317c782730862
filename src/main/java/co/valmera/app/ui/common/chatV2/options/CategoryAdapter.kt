/*
 * Shows categories as tappable chips and keeps the chosen ones in selectedItems. The owning sheet
 * can clear and refill selectedItems before calling setItems, so chips appear already highlighted.
 * Each tap toggles the item's membership, reports the new state to the listener and redraws every
 * row.
 */
package co.valmera.app.ui.common.chatV2.options

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.databinding.ItemCategoryBinding
import utils.setTextColors

class CategoryAdapter(
    var context: Context,
    private var listener: OnCategorySelectedListener,
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    private var dataList = ArrayList<Category>(0)

    /**
     * Public so the owner can seed or reset the selection; membership depends on Category's equals
     * and hashCode.
     */
    var selectedItems = HashSet<Category>();

    class CategoryViewHolder(val binding: ItemCategoryBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val nameView: TextView = binding.tvName
        val optionsLayout: LinearLayout = binding.llOptions
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view =
            ItemCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return CategoryViewHolder(view)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val item = dataList[position]
        holder.nameView.text = item.name
        // Selected chips get a filled background and white text, and the rest get an outline with
        // coloured text, so every bind restyles the row fully.
        if (selectedItems.contains(item)) {
            holder.nameView.setTextColors("#FFFFFF", "#FFFFFF")
            holder.optionsLayout.background =
                context.let { ContextCompat.getDrawable(it, R.drawable.shape_rectangle_filled_dark_blue_solid_r4) }
        } else {
            holder.nameView.setTextColors("#00688F", "#00688F")
            holder.optionsLayout.background =
                context.let { ContextCompat.getDrawable(it, R.drawable.shape_rectangle_filled_dark_blue_outline_r4) }
        }
        // The listener captures this position's item, and rebinding the holder replaces it with
        // the new item.
        holder.nameView.setOnClickListener {
            if (selectedItems.contains(item)) {
                selectedItems.remove(item)
            } else {
                selectedItems.add(item)
            }
            // The state is read after the toggle, so a first tap reports true and a second tap
            // reports false.
            listener.onSelectionChanged(item, selectedItems.contains(item))
            // A full refresh rebinds the tapped chip so its colours match its new state.
            notifyDataSetChanged()
        }
    }

    /**
     * A null list is ignored and the current items stay on screen.
     */
    fun setItems(list: ArrayList<Category>?) {
        list?.let {
            dataList.clear()
            dataList.addAll(it)
            notifyDataSetChanged()
        }
    }

    interface OnCategorySelectedListener {
        fun onSelectionChanged(item: Category, selected: Boolean)
    }

}
