/*
 * Shows one category's subcategories as chips and lets the user delete them. A delete removes the
 * chip from this adapter's own list and refreshes the chips. It then reports the owning row's
 * parentPosition and the chip's index to SubCategoryDeleteListener, so the owner can drop the same
 * item from its model.
 */
package co.valmera.app.ui.common.videostore.editCourse

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.base.NameId
import co.valmera.app.databinding.ItemTagBinding

class SubCategoryAdapter(parentPosition: Int, subCategories: ArrayList<NameId>, removable: Boolean, minCount: Int, deleteListener: SubCategoryDeleteListener) : RecyclerView.Adapter<SubCategoryAdapter.SubCategoryViewHolder>() {
    var parentPosition = parentPosition
    var subCategories: ArrayList<NameId> = subCategories
    var removable: Boolean = removable
    var minCount: Int = minCount
    var deleteListener = deleteListener
    /**
     * The reported index is the position before removal, and that index matches the entry in the
     * owner's list.
     */
    private fun onDeleteSubCategoryClicked(position: Int, view: View) {
        subCategories.remove(subCategories[position])
        notifyDataSetChanged()
        deleteListener.onSubCategoryRemoved(view.context, parentPosition, position)
    }


    override fun getItemCount() = subCategories.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubCategoryViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val binding = ItemTagBinding.inflate(layoutInflater, parent, false)
        return SubCategoryViewHolder(binding)
    }

    override fun onBindViewHolder(holder: SubCategoryViewHolder, position: Int) {
        holder.binding.tvName.text = subCategories[position].name
        // The remove control hides when the list size equals minCount. With minCount 1, a single
        // chip has no control, while two chips both show it.
        if (removable) {
            if (subCategories.size == minCount) {
                holder.binding.removeView.visibility = View.GONE
            } else
                holder.binding.removeView.visibility = View.VISIBLE
        } else {
            holder.binding.removeView.visibility = View.GONE
        }
        holder.binding.removeView.setOnClickListener {
            onDeleteSubCategoryClicked(position, it)
        }
    }


    /**
     * Copies the items into the existing list instead of keeping the caller's list.
     */
    fun updateSubCategories(receipients: ArrayList<NameId>) {
        this.subCategories.clear()
        this.subCategories.addAll(receipients)
        notifyDataSetChanged()
    }


    inner class SubCategoryViewHolder(view: ItemTagBinding) : RecyclerView.ViewHolder(view.root) {
        var binding = view
    }

    interface SubCategoryDeleteListener {
        fun onSubCategoryRemoved(context: Context, parentPosition: Int, position: Int)
    }
}
