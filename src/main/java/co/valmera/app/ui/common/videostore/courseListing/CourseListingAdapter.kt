/*
 * Shows categories as tappable cards and keeps a set of ids the user has toggled on. Each tap adds
 * or removes the category's id in selectedIds and then tells the registered listener. On bind, a
 * card is light blue if its id is in that set and white otherwise. Callers read the selection
 * through getSelectedIds and swap content with replaceCategories, which leaves the selection
 * untouched.
 */
package co.valmera.app.ui.common.videostore.courseListing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel.CategoryResponse
import utils.ImageLoader

/**
 * The list may be null, in which case the adapter shows zero rows and replaceCategories does
 * nothing.
 */
class CourseListingAdapter(private var categories: ArrayList<CategoryResponse>?) :
    RecyclerView.Adapter<CourseListingAdapter.CategoryViewHolder>() {

    private var listener: SubCategoryClickListener? = null
    /**
     * Ids are stored as strings via toString, so a category with id 7 is held as "7". The set is
     * never cleared when categories are replaced.
     */
    private val selectedIds = hashSetOf<String>()

    inner class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardView: CardView
        val headingView: TextView

        init {
            cardView = view.findViewById(R.id.cvCategory)
            headingView = view.findViewById(R.id.heading)
        }
    }

    interface SubCategoryClickListener {
        fun onCategorySelected(category: CategoryResponse)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.category_item, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val item = categories?.get(position)
        item?.let { category ->
            if(selectedIds.contains(category.id.toString())) {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.lightblue))
            } else {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.white))
            }
            holder.headingView.text = category.name
            ImageLoader.setTextColor(holder.headingView, "#DE000000", "#000000")
            holder.itemView.setOnClickListener {
                // Toggle the selection state of this category
                if (selectedIds.contains(category.id.toString())) {
                    selectedIds.remove(category.id.toString())
                } else {
                    selectedIds.add(category.id.toString())
                }
                // Called after the set is updated, so the listener already sees the new selection;
                // with no listener set the toggle still happens.
                listener?.onCategorySelected(category)
            }
        }
    }

    fun setInteractionListener(interactionListener: SubCategoryClickListener) {
        listener = interactionListener
    }

    override fun getItemCount(): Int {
        return categories?.size ?: 0
    }

    /**
     * Returns the adapter's own set, so changes made by the caller also change which cards are
     * drawn as selected.
     */
    fun getSelectedIds(): HashSet<String> {
        return selectedIds
    }

    /**
     * Copies the new items into the existing list rather than replacing the reference, then
     * redraws every row.
     */
    fun replaceCategories(categories: ArrayList<CategoryResponse>) {
        this.categories?.let {
            it.clear()
            it.addAll(categories)
            notifyDataSetChanged()
        }
    }
}
