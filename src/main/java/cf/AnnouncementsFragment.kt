/*
 * Fills the shared batch tab list with the batch's notices, each shown as its description and
 * tutor name, and lets the tutor post a new one. The batch code lives in the arguments, which the
 * factory writes and onBatchUpdated rewrites, so every reload asks for the current batch. A tap
 * turns the row's JSON into a NoticeHistoryItem for the host, and sending, editing, deleting or
 * updating all end in loadItems.
 */
package cf

import android.content.Context
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.ui.tutor.batchdetails.BatchTabListFragment
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** The batch's announcements tab: the notices sent to the batch, newest first; a tap previews one. */
class AnnouncementsFragment : BatchTabListFragment() {
    interface ConfirmationDialogListener {
        fun openAnnouncementPreview(noticeHistoryItem: NoticeHistoryItem?)
    }

    /**
     * Null when the host does not implement the interface; taps are then ignored.
     */
    private var listener: ConfirmationDialogListener? = null

    override val tab = "announcements"

    override fun batchCode(): String? = arguments?.getString("PARAM_BATCH_CODE")

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Co-owner settings start from the arguments and can be replaced later through
        // setCoownerSettings.
        listener = context as? ConfirmationDialogListener
        settings = arguments?.getParcelable("param_coowner_settings")
    }

    /**
     * A missing field becomes empty text: a notice with description "Test moved" and no tutorName
     * shows "Test moved · ".
     */
    override fun itemText(item: JsonObject): String =
        "${item.get("description")?.asString ?: ""} · ${item.get("tutorName")?.asString ?: ""}"

    override fun onItemClicked(item: JsonObject) {
        listener?.openAnnouncementPreview(Gson().fromJson(item, NoticeHistoryItem::class.java))
    }

    fun setCoownerSettings(coownerSettings: BatchCoownerSettings?) {
        settings = coownerSettings
    }

    /** Asks for the notice's text and sends it to the batch. */
    fun showCreateDialog() {
        // The field is read only when the send button is pressed, and its text is trimmed before
        // sending.
        val input = EditText(requireContext())
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.new_announcement)
            .setView(input)
            .setPositiveButton(R.string.send_notice) { _, _ -> sendNotice(input.text.toString().trim()) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun sendNotice(text: String) {
        // Blank or whitespace-only input sends no request.
        if (text.isEmpty()) return
        val dataManager = getAppComponent().dataManager()
        val body = JsonObject().apply { addProperty("description", text) }
        // On success the list is reloaded so the new notice appears; on failure the error message
        // goes to onError.
        disposables.add(
            dataManager.createBatchNotice(dataManager.getAccessToken(), batchCode(), body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ loadItems() }, { onError(it.message) })
        )
    }

    fun onAnnouncementUpdated() {
        loadItems()
    }

    fun onNoticeEdited() {
        loadItems()
    }

    fun onNoticeDeleted() {
        loadItems()
    }

    fun onBatchUpdated(batchCode: String?, ownerId: Int) {
        // Rewriting the arguments makes later batchCode calls use the new code; with no arguments
        // nothing is stored, but the list still reloads.
        arguments?.putString("PARAM_BATCH_CODE", batchCode)
        arguments?.putInt("PARAM_BATCH_OWNER_ID", ownerId)
        loadItems()
    }

    companion object {
        fun newInstance(batchCode: String?, batchId: Int?, ownerId: Int, coownerSettings: BatchCoownerSettings?, batchName: String?) =
            AnnouncementsFragment().apply {
                arguments = Bundle().apply {
                    putString("PARAM_BATCH_CODE", batchCode)
                    // A null batch id is stored as -1.
                    putInt("PARAM_BATCH_ID", batchId ?: -1)
                    putInt("PARAM_BATCH_OWNER_ID", ownerId)
                    putParcelable("param_coowner_settings", coownerSettings)
                    putString("PARAM_BATCH_NAME", batchName)
                }
            }
    }
}
