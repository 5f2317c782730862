package notificationdetail

import mvp.MvpPresenter

/** The notification detail screen as its presenter sees it. */
interface NotificationDetailView : MvpPresenter {
    fun onDeleteSuccess()
    fun onDeleteError()
}
