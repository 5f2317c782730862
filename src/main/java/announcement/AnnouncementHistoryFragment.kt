/*
 * Supplies the announcements tab to the shared batch tab list. The base class loads items using
 * the tab key and the batch code given here. Each row shows its description. A tap turns the row's
 * JSON into a NoticeHistoryItem for the host screen to preview. The host must implement the
 * listener for taps to reach it, and it calls back in to reload after a delete.
 */
package announcement

import android.content.Context
import android.os.Bundle
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.ui.tutor.batchdetails.BatchTabListFragment
import com.google.gson.Gson
import com.google.gson.JsonObject

/** A student's batch tab: the batch's announcements; one opens in the preview. */
class AnnouncementHistoryFragment : BatchTabListFragment() {
    /** The batch screen that hosts this tab. */
    interface AnnouncementHistoryListener {
        fun openAnnouncementPreview(item: NoticeHistoryItem?)
    }

    private var listener: AnnouncementHistoryListener? = null

    override val tab = "announcements"

    override fun batchCode(): String? = arguments?.getString("PARAM_BATCH_CODE")

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener leaves it null, so taps do nothing instead
        // of failing.
        listener = context as? AnnouncementHistoryListener
    }

    /**
     * A row with no description field shows empty text.
     */
    override fun itemText(item: JsonObject) = item.get("description")?.asString ?: ""

    override fun onItemClicked(item: JsonObject) {
        listener?.openAnnouncementPreview(Gson().fromJson(item, NoticeHistoryItem::class.java))
    }

    fun onNoticeDeleted() = refreshAnnouncements()

    fun refreshAnnouncements() {
        // Skipped while the fragment is not added, so a call from the host before attach or after
        // removal does nothing.
        if (isAdded) loadItems()
    }

    companion object {
        fun newInstance(batchCode: String?, batchId: Int?, ownerId: Int?, studentId: String?, batchName: String?) = AnnouncementHistoryFragment().apply {
            arguments = Bundle().apply {
                putString("PARAM_BATCH_CODE", batchCode)
                // Null ids are stored as -1 because a Bundle int cannot hold null.
                putInt("PARAM_BATCH_ID", batchId ?: -1)
                putInt("PARAM_OWNER_ID", ownerId ?: -1)
                putString("PARAM_STUDENT_ID", studentId)
                putString("PARAM_BATCH_NAME", batchName)
            }
        }
    }
}
