/*
 * Each update method builds a JSON body for one content item and passes it to send. send hands the
 * body to the data manager synchronously. It drops calls without an id and logs, rather than
 * throws, on a failure or a false result. syncOfflineData blocks for the stored offline list and
 * syncs it when it is not empty. attachService keeps the service until onDetach, which also clears
 * the composite.
 */
package wa

import android.app.Service
import android.util.Log
import co.valmera.app.data.model.jwplayer.SubscriberData
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * Sends a content item's watch progress to the server for the content sync service. The service
 * handles each intent on its own worker thread, so the calls run there, one after another.
 */
class SubscriberUpdatePresenter(
    val dataManager: DataManager,
    val schedulerProvider: SchedulerProvider,
    val compositeDisposable: CompositeDisposable
) {
    private var service: Service? = null

    fun attachService(service: Service) {
        this.service = service
    }

    fun onDetach() {
        compositeDisposable.clear()
        service = null
    }

    fun updateCount(id: String?, timeStamp: String?, count: Int) {
        send(id, timeStamp) { addProperty("count", count) }
    }

    fun updateWatchDuration(id: String?, timeStamp: String?, duration: Long, lastSeek: Long, currentWatchDuration: Long) {
        send(id, timeStamp) {
            addProperty("duration", duration)
            addProperty("watchDuration", currentWatchDuration)
        }
    }

    fun updateLastSeek(id: String?, timeStamp: String?, lastSeek: Long) {
        send(id, timeStamp) { addProperty("lastSeek", lastSeek) }
    }

    fun updateOfflineView(id: String?, offlineViews: Int) {
        send(id, null) { addProperty("offlineViews", offlineViews) }
    }

    fun updateSubscriberData(subscriberData: SubscriberData?) {
        if (subscriberData == null) return
        // A null timestamp is left out, and lastSeek or watchDuration appear only when set.
        send(subscriberData.id, subscriberData.timeStamp?.toString()) {
            subscriberData.lastSeek?.let { addProperty("lastSeek", it) }
            subscriberData.watchDuration?.let { addProperty("watchDuration", it) }
        }
    }

    /** Sends the progress kept on the device while offline. */
    fun syncOfflineData() {
        try {
            // blockingFirst waits on the calling thread for the list's first emission. Any
            // exception from it or from the sync is logged and swallowed.
            val list = dataManager.offlineContentList.blockingFirst()
            if (list.isNotEmpty()) dataManager.syncOfflineContent(list)
        } catch (e: Exception) {
            Log.w(TAG, "offline sync failed", e)
        }
    }

    private fun send(id: String?, timeStamp: String?, fill: JsonObject.() -> Unit) {
        // A null id sends nothing and logs nothing.
        if (id == null) return
        val body = JsonObject().apply {
            // The timestamp is added first and only when given, so updateOfflineView's bodies
            // never carry one.
            timeStamp?.let { addProperty("timeStamp", it) }
            fill()
        }
        try {
            if (!dataManager.updateContentProgress(id, body)) Log.w(TAG, "progress of $id not saved")
        } catch (e: Exception) {
            Log.w(TAG, "progress of $id not sent", e)
        }
    }

    companion object {
        private const val TAG = "SubscriberUpdate"
    }
}
