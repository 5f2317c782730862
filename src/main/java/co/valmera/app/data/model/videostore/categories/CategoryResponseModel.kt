/*
 * Parses store categories without Gson annotations, so each JSON key must equal the Kotlin
 * property name.
 */
package co.valmera.app.data.model.videostore.categories

import co.valmera.app.data.model.base.NameId

/** The store's categories: each with its sub-categories. */
class CategoryResponseModel {
    var data: ArrayList<CategoryResponse>? = null

    class CategoryResponse {
        var id: Int? = null
        var name: String? = null
        var subCat: ArrayList<NameId>? = null
        var isSelected: Boolean = false

        /**
         * A missing id comes out as the text "null", because toString on a null Int gives that.
         */
        val itemId: String get() = id.toString()
    }
}
