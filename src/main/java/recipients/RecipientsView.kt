package recipients

import co.valmera.app.data.model.notifications.NotificationRecipientsModel
import mvp.MvpPresenter

interface RecipientsView : MvpPresenter {
    fun showRecipients(recipients: NotificationRecipientsModel, type: String)
}
