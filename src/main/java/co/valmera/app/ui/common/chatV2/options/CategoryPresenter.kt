/*
 * Presenter contract for the category screen: fetch categories, optionally under chosen parents,
 * and save a selection.
 */
package co.valmera.app.ui.common.chatV2.options

import co.valmera.app.data.model.chatV2.Category
import mvp.BasePresenter2
import views.CategoryView

interface CategoryPresenter<V : CategoryView> : BasePresenter2<V> {

    fun fetchCategories(selectedItems: HashSet<Category> = HashSet(0))

    fun saveSelectedCategories(selectedItems: HashSet<Category>?)

}
