/*
 * The screen that shows the notification audiences the presenter loads.
 */
package db

import co.valmera.app.data.model.notifications.NotificationRecipientsModel
import mvp.ScreenView

interface RecipientsView : ScreenView {
    fun showRecipients(notificationRecipientsModel: NotificationRecipientsModel)
}
