/*
 * Callbacks a presenter uses to drive the profile screen: tabs arriving, the active tab, image
 * changes and closing.
 */
package yb

import co.valmera.app.data.model.studentprofile.TabsResponseModel
import mvp.MvpView

/** The profile screen as its presenter sees it. */
interface ProfileView : MvpView {
    fun onTabsLoaded(response: TabsResponseModel.TabsResponse?)
    fun setActive(active: Int)
    fun onProfileImageUpdated(url: String)
    fun onProfileImageRemoved()
    fun closeScreen()
}
