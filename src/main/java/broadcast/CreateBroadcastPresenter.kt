/*
 * Builds one JSON body from the chosen recipients and the message, and posts it with the stored
 * access token. The reply runs on the UI scheduler. On success it hides the progress and reports
 * onBroadcastSent; on failure it hides the progress and passes the server's error message to
 * onError.
 */
package broadcast

import co.valmera.app.data.model.chat.Message
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Sends a broadcast message to the recipients chosen (by id, or all matching the filters but those left out). */
class CreateBroadcastPresenter<V : CreateBroadcastView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Passes through the stored voice-note setting.
     */
    fun getVoiceNoteStatus() = dataManager.getIsVoiceNotes()

    fun sendBroadcastMessage(
        courseIds: ArrayList<Int>, batchIds: ArrayList<Int>, userIds: ArrayList<Int>, appDownloadIds: ArrayList<Int>,
        selectedUsers: ArrayList<ChatUser>, unselectedUsers: ArrayList<ChatUser>, isAllSelected: Boolean,
        message: Message, format: String?
    ) {
        val body = JsonObject()
        body.add("courseIds", ids(courseIds))
        body.add("batchIds", ids(batchIds))
        body.add("userIds", ids(userIds))
        body.add("appDownloadIds", ids(appDownloadIds))
        // Users without an id are dropped from both lists, so these arrays can be shorter than the
        // lists passed in.
        body.add("selectedUserIds", ids(selectedUsers.mapNotNull { it.id }))
        body.add("unselectedUserIds", ids(unselectedUsers.mapNotNull { it.id }))
        body.addProperty("isAllSelected", isAllSelected)
        // The message goes as a nested object with Gson's default field mapping.
        body.add("message", Gson().toJsonTree(message))
        // A null format is kept as a JSON null.
        body.addProperty("format", format)
        compositeDisposable.add(
            dataManager.sendBroadcast(dataManager.getAccessToken(), body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.hideProgress2()
                    mvpView?.onBroadcastSent()
                }, {
                    mvpView?.hideProgress2()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    /**
     * Copies the ints in order; an empty list gives an empty array, not a missing key.
     */
    private fun ids(list: List<Int>) = JsonArray().apply { list.forEach { add(it) } }
}
