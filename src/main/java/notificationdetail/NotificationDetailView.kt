/*
 * NotificationDetailPresenter calls one of these after dismissing its progress dialog.
 */
package notificationdetail

import mvp.ScreenView

/** The notification detail screen as its presenter sees it. */
interface NotificationDetailView : ScreenView {
    fun onDeleteSuccess()
    fun onDeleteError()
}
