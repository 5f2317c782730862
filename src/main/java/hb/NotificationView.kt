/*
 * The presenter shows and hides the refresh indicator around each load and passes each page, with
 * its isRefresh flag, to onNotificationsLoaded.
 */
package hb

import co.valmera.app.data.model.notifications.NotificationResponse
import mvp.MvpView

/** A notification tab as its presenter sees it. */
interface NotificationView : MvpView {
    fun onNotificationsLoaded(isRefresh: Boolean, response: NotificationResponse?)
    fun showRefreshIndicator()
    fun hideRefreshIndicator()
    fun refreshList()
}
