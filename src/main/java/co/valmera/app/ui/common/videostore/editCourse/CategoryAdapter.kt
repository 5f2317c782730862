/*
 * Drives an editable list of category rows. Each row shows the picked category's name and a nested
 * horizontal SubCategoryAdapter of its subcategories. Picking a category or subcategories is left
 * to CategoryItemListener, and updateCategory and replaceSubCategories take the picked values back
 * into the shared categories list. Adding and removing rows happens locally. Each edit path first
 * checks readOnly and shows a toast instead when it is set, and each change calls
 * notifyDataSetChanged so every row rebinds with its current position.
 */
package co.valmera.app.ui.common.videostore.editCourse

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.databinding.ItemCategoryBinding

class CategoryAdapter(receipients: ArrayList<CategoryResponseModel.CategoryResponse>, categoryItemListener: CategoryItemListener) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>(), SubCategoryAdapter.SubCategoryDeleteListener {
    /**
     * The list passed in is kept, not copied, so edits made here also change the caller's list.
     */
    var categories: ArrayList<CategoryResponseModel.CategoryResponse> = receipients
    var categoryListener: CategoryItemListener = categoryItemListener
    /**
     * Handlers check this at click time, but the add button's visibility only changes on the next
     * bind.
     */
    var readOnly: Boolean = false
    private fun onCategoryClicked(position: Int, holder: CategoryViewHolder, view: View) {
        if (!readOnly)
            categoryListener.onCategoryClicked(position)
        else
            Toast.makeText(holder.itemView.context, "You can't change categories", Toast.LENGTH_SHORT).show()
    }

    /**
     * Keeps at least one row: with a single category the tap only shows a toast. The full refresh
     * renumbers the titles and replaces the positions captured by later rows' listeners.
     */
    private var onRemoveCategoryClicked = { position: Int, holder: CategoryViewHolder, view: View ->
        if (!readOnly) {
            if (categories.size > 1) {
                categories.remove(categories[position])
                notifyDataSetChanged()
            } else {
                Toast.makeText(holder.itemView.context, ValmeraApplication.context.getString(R.string.must_have_atlease_one_category), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(holder.itemView.context, ValmeraApplication.context.getString(R.string.you_cant_change_categories), Toast.LENGTH_SHORT).show()
        }
    }

    private var onAddCategoryClicked = { holder: CategoryViewHolder, button: Button, view: View ->
        if (!readOnly) {
            // Appends a placeholder with id -1, an empty name and an empty subcategory list.
            // onBindViewHolder shows the empty-category prompt for it until updateCategory fills
            // it in.
            categories.add(CategoryResponseModel.CategoryResponse().apply {
                this.subCat = arrayListOf()
                this.name = ""
                this.id = -1
            })
            notifyDataSetChanged()
        } else
            Toast.makeText(holder.itemView.context, button.context.getString(R.string.you_cant_change_categories), Toast.LENGTH_SHORT).show()

    }

    /**
     * Both subcategory taps send the row's id, its position and its live subcategory list. A row
     * with a null id or a null list is skipped without feedback, and a placeholder row sends id
     * -1.
     */
    private var onEmptySubCategoryClicked = { position: Int, holder: CategoryViewHolder, view: View ->
        if (!readOnly) {
            val response = categories[position]
            val subCat: ArrayList<NameId>? = response.subCat
            val id: Int? = response.id
            val subCategories = subCat
            if (subCategories != null) {
                if (id != null) {
                    categoryListener.onSubCategoryPickRequested(id, position, subCategories)
                }
            }
        } else
            Toast.makeText(holder.itemView.context, ValmeraApplication.context.getString(R.string.you_cant_change_sub_categories), Toast.LENGTH_SHORT).show()

    }

    private var onAddSubCategoryClicked = { position: Int, holder: CategoryViewHolder, view: View ->
        if (!readOnly) {
            val categoryResponse = categories[position]
            val subCat: ArrayList<NameId>? = categoryResponse.subCat
            val id: Int? = categoryResponse.id
            val subCategories = subCat
            if (subCategories != null) {
                if (id != null) {
                    categoryListener.onSubCategoryPickRequested(id, position, subCategories)
                }
            }
        } else {
            Toast.makeText(holder.itemView.context, ValmeraApplication.context.getString(R.string.you_cant_change_sub_categories), Toast.LENGTH_SHORT).show()
        }
    }

    override fun getItemCount() = categories.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val categoryBinding = ItemCategoryBinding.inflate(layoutInflater, parent, false)
        // the row layout is shared with the chat's category chips: this adapter shows its editor part
        categoryBinding.tvName.visibility = View.GONE
        categoryBinding.llCategoryEditor.visibility = View.VISIBLE
        return CategoryViewHolder(categoryBinding)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val categoryNumber = position + 1
        holder.titleView.text = holder.titleView.context.getString(R.string.category) + " " + categoryNumber
        // A new nested adapter is made on every bind. parentPosition ties its deletions back to
        // this row, and minCount 0 with removable true shows a remove control on every chip.
        val adapter = SubCategoryAdapter(position,arrayListOf(), true, 0, this)
        val subCat: ArrayList<NameId>? = categories[position].subCat
        val subCategories = subCat
        if (subCategories != null) {
            // The items are copied into the nested adapter's own list, so the model and the chips
            // hold separate lists that onSubCategoryRemoved keeps aligned by index.
            adapter.updateSubCategories(subCategories)
        }
        with(holder.subCategoryList) {
            this.layoutManager = LinearLayoutManager(holder.subCategoryList.context, LinearLayoutManager.HORIZONTAL, false)
            this.adapter = adapter
        }
        holder.subCategoryBinding.removeView.visibility = View.GONE
        holder.subCategoryBinding.tvName.text = categories[position].name
        // Binding flags every shown row's model as selected.
        categories[position].isSelected = true
        holder.categoriesLayout.setOnClickListener {
            onCategoryClicked(position, holder, it)
        }
        // The first row has no remove control, so together with the size check in
        // onRemoveCategoryClicked, category 1 stays.
        holder.removeView.visibility = if (position == 0) View.GONE else View.VISIBLE
        holder.removeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete, 0, 0, 0)
        holder.removeView.compoundDrawablePadding = 5
        holder.removeView.setOnClickListener {
            onRemoveCategoryClicked(position, holder, it)
        }
        // Shown only on the last row, and only while that row is at position 0 or 1, so the button
        // grows the list to at most three. With 2 rows, position 1 shows it; with 3 rows, position
        // 2 does not.
        holder.addCategoriesButton.visibility = if (readOnly) View.GONE else if (categoryNumber == categories.size && position < 2) View.VISIBLE else View.GONE
        holder.addCategoriesButton.setOnClickListener {
            onAddCategoryClicked(holder, holder.addCategoriesButton, it)
        }
        holder.emptySubCategoriesView.setOnClickListener {
            onEmptySubCategoryClicked(position, holder, it)
        }
        holder.addSubCategoryIcon.setOnClickListener {
            onAddSubCategoryClicked(position, holder, it)
        }
        // The nested adapter's copied list decides this: with no subcategories the empty prompt
        // replaces the chip strip.
        if (adapter.subCategories.isNullOrEmpty()) {
            holder.emptySubCategoriesView.visibility = View.VISIBLE
            holder.subCategoryList.visibility = View.GONE
        } else {
            holder.emptySubCategoriesView.visibility = View.GONE
            holder.subCategoryList.visibility = View.VISIBLE
        }
        // A newly added category has id -1 until one is picked
        if (categories[position].id?.toInt() == -1) {
            holder.subCategoryBinding.tvName.visibility = View.GONE
            holder.emptyCategoriesView.visibility = View.VISIBLE
        } else {
            holder.subCategoryBinding.tvName.visibility = View.VISIBLE
            holder.emptyCategoriesView.visibility = View.GONE
        }
    }

    /**
     * Replaces the contents in place, keeping the list instance that categories refers to.
     */
    fun updateCategories(receipients: ArrayList<CategoryResponseModel.CategoryResponse>) {
        this.categories.clear()
        this.categories.addAll(receipients)
        notifyDataSetChanged()
    }

    /**
     * An id already in any row, this one included, is rejected: the listener gets its name and the
     * row stays unchanged. Otherwise the row takes the new id and name, and its subcategories
     * reset to empty. Example: with ids [4, -1], picking 7 for position 1 gives [4, 7], while
     * picking 4 reports a duplicate.
     */
    fun updateCategory(position: Int, orignalCategory: CategoryResponseModel.CategoryResponse) {
        var flag = false
        for (i in categories) {
            if (i.id == orignalCategory.id) {
                flag = true
                break
            }
        }
        if (!flag) {
            categories[position].id = orignalCategory.id
            categories[position].name = orignalCategory.name
            categories[position].subCat = arrayListOf()
            notifyDataSetChanged()
        } else {
            val duplicateName = orignalCategory.name
            if (duplicateName != null)
                categoryListener.onDuplicateCategory(duplicateName)
        }
    }

    /**
     * id is used as the index into categories. That row's list is refilled in place, and a null
     * subCat leaves the row unchanged.
     */
    fun replaceSubCategories(id: Int, selectedSubCat: ArrayList<NameId>) {
        categories[id].subCat?.clear()
        categories[id].subCat?.addAll(selectedSubCat)
        notifyDataSetChanged()
    }


    /**
     * The nested adapter calls this after removing the chip from its own list. Removing the same
     * index here keeps the model in step, and the refresh rebuilds each row's nested adapter from
     * the model.
     */
    override fun onSubCategoryRemoved(context: Context, parentPosition: Int, position: Int) {
        if (!readOnly) {
            categories[parentPosition].subCat?.removeAt(position)
            notifyDataSetChanged()
        } else {
            Toast.makeText(context, context.getString(R.string.you_cant_change_sub_categories), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Caches the row's views. subCategoryBinding is the included chip that shows the picked
     * category's name.
     */
    inner class CategoryViewHolder(view: ItemCategoryBinding) : RecyclerView.ViewHolder(view.root) {
        var titleView = view.tvTitleCategory
        var binding = view
        var subCategoryBinding = view.tvCategory
        var removeView = view.tvRemove
        var categoriesLayout = view.llCategories
        var subCategoryList = view.rvSubCategory
        var addSubCategoryIcon = view.ivAddSubCategories
        var addCategoriesButton = view.btnAddCategories
        var emptySubCategoriesView = view.tvEmptySubcategories
        var emptyCategoriesView = view.tvEmptyCategories

    }

    /**
     * Host callbacks: taps ask the host to pick a category or subcategories for a row, and
     * updateCategory reports duplicates through it.
     */
    interface CategoryItemListener {
        fun onCategoryClicked(position: Int)
        fun onDuplicateCategory(duplicateName: String)
        fun onSubCategoryPickRequested(categoryId: Int, position: Int, subCategories: ArrayList<NameId>)
    }

}
