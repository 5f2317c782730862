/*
 * Serves two modes from one class, chosen by whether the arguments hold a batch. With a batch, the
 * inherited tab list fetches and shows the batch's items, and clicks do nothing here. Without one,
 * it fetches the free resources' folders filtered by the selected tag ids, opens a folder's detail
 * screen on click, and reloads when that screen returns RESULT_OK. onAttach must run before any
 * fetch, because it sets the batch that picks the mode.
 */
package sa

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.ui.common.freeresources.studymaterial.folderdetail.FolderDetailActivity
import com.google.gson.JsonObject
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.ui.tutor.batchdetails.BatchTabListFragment
import data.DataManager

/**
 * The batch's study material tab: the notes and documents shared with the batch. Without a batch it
 * is the free resources' study material tab: its folders, narrowed by the tags picked in the filter.
 */
class StudyMaterialFragment : BatchTabListFragment() {
    interface StudyMaterialListener {
        fun onPageSelectedTab(index: Int) {}
    }

    private var batch: BatchList? = null

    override val tab = "studymaterial"

    override fun batchCode() = batch?.batchCode

    /**
     * Example: newInstance(true) puts no batch in the arguments, so batch stays null and the
     * request asks for "folders" with the current tag ids.
     */
    override fun fetchItems(dataManager: DataManager) =
        if (batch == null) dataManager.fetchFreeResources(dataManager.getAccessToken(), "folders", selectedTagIds(), null)
        else super.fetchItems(dataManager)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        batch = arguments?.getParcelable("param_batch_details")
        settings = arguments?.getParcelable("param_coowner_settings")
    }

    /**
     * Lets the host replace the settings after creation; the value onAttach reads from the
     * arguments is only the starting one.
     */
    fun setCoownerSettings(coownerSettings: BatchCoownerSettings?) {
        settings = coownerSettings
    }

    // ---- folder detail ----
    /** A free-resources folder opens its files; a deleted folder leaves the list. */
    override fun onItemClicked(item: JsonObject) {
        if (batch != null) return
        // Each entry in the item's "tags" array must be a number, which becomes a NameId holding
        // that id. A missing array gives no tags.
        val tags = item.getAsJsonArray("tags")?.map { tag -> NameId().apply { id = tag.asInt } } ?: emptyList()
        // The item must carry a numeric "id"; its name may be absent.
        startActivityForResult(Intent(requireContext(), FolderDetailActivity::class.java)
            .putExtra("PARAM_ID", item.get("id").asInt)
            .putExtra("PARAM_FOLDER_NAME", item.get("name")?.asString)
            .putParcelableArrayListExtra("PARAM_FOLDER_TAGS", ArrayList(tags)), FOLDER_DETAIL_REQUEST_CODE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any OK result reloads the whole list, which is how a folder deleted on the detail screen
        // drops out.
        if (requestCode == FOLDER_DETAIL_REQUEST_CODE && resultCode == Activity.RESULT_OK) loadItems()
    }

    companion object {
        private const val FOLDER_DETAIL_REQUEST_CODE = 124

        fun newInstance(batch: BatchList?, coownerSettings: BatchCoownerSettings?, isOnlineCourse: Boolean, courseId: Int) =
            StudyMaterialFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("param_batch_details", batch)
                    putParcelable("param_coowner_settings", coownerSettings)
                    putBoolean("PARAM_IS_ONLINE_COURSE", isOnlineCourse)
                    putInt("PARAM_COURSE_ID", courseId)
                }
            }

        // ---- free resources ----
        fun newInstance(isFilterEnabled: Boolean) =
            StudyMaterialFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("PARAM_IS_FILTER_ENABLED", isFilterEnabled)
                }
            }
    }
}
