/*
 * Holds the data manager for the chat upload service. attachChatService stores the service, and
 * getDataManager hands the manager back.
 */
package m9

import android.app.Service
import data.DataManager
import javax.inject.Inject

/** Serves the chat upload service: the data it uploads through. */
class ChatMessageUploadPresenter @Inject constructor(private val dataManager: DataManager) {
    private var service: Service? = null

    fun attachChatService(service: Service) {
        this.service = service
    }

    fun getDataManager() = dataManager
}
