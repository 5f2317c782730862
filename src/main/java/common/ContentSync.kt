/*
 * Pushes stored progress records to the server through the data manager in one call.
 */
package common

import android.util.Log
import co.valmera.app.data.model.jwplayer.SubscriberData
import data.DataManager

/** Sends the watch progress kept on the device to the server. Runs off the main thread. */
object ContentSync {
    fun syncContent(dataManager: DataManager, list: List<SubscriberData>) {
        try {
            dataManager.syncOfflineContent(list)
        } catch (e: Exception) {
            // Failures are only logged; the caller is not told.
            Log.e("ContentSync", "sync failed", e)
        }
    }
}
