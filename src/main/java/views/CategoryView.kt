/*
 * Callbacks the category presenter drives: the loaded categories, which may be null, and a joined
 * dialog with an optional message and deeplink.
 */
package views

import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import mvp.ScreenView

/** The interest-category screen as its presenter sees it. */
interface CategoryView : ScreenView {
    fun onCategoriesLoaded(response: CategoryResponseModel.CategoryResponse?)
    fun showJoinedDialog(message: String?, deeplinkModel: DeeplinkModel?)
}
