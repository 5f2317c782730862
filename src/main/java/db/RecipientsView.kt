package db

import co.valmera.app.data.model.notifications.NotificationRecipientsModel
import mvp.MvpPresenter

interface RecipientsView : MvpPresenter {
    fun showRecipients(notificationRecipientsModel: NotificationRecipientsModel)
}
