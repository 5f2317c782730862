/*
 * Extends BatchTabListFragment for the resources tab: it names the tab, supplies the batch code,
 * and picks the list's source by whether a batch came in the arguments. A tapped item that has a
 * youtubeKey is handed to the host activity when that activity implements ResourcesListener. The
 * co-owner settings come first from the arguments and can later be replaced through
 * setCoownerSettings.
 */
package pf

import android.content.Context
import android.os.Bundle
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.ui.tutor.batchdetails.BatchTabListFragment
import com.google.gson.JsonObject
import data.DataManager
import permissions.PermissionRequest2

/**
 * The batch's resources tab: the videos and files shared with the batch. Without a batch it is the
 * free resources' videos tab, narrowed by the tags picked in the filter.
 */
class ResourcesFragment : BatchTabListFragment() {
    interface ResourcesListener {
        /**
         * Both members have defaults, so a host overrides only what it needs, and by default no
         * permissions are returned.
         */
        fun requestPermissions(vararg permissions: String): Array<PermissionRequest2> = emptyArray()
        /** A video of the list was tapped: the host checks that it may play, then plays it. */
        fun openVideo(key: String, batchCode: String?) {}
    }

    private var batch: BatchList? = null

    override val tab = "resources"

    override fun batchCode() = batch?.batchCode

    /**
     * selectedTagIds is read at every fetch, so a new tag filter takes effect on the next load.
     */
    override fun fetchItems(dataManager: DataManager) =
        if (batch == null) dataManager.fetchFreeResources(dataManager.getAccessToken(), "videos", selectedTagIds(), null)
        else super.fetchItems(dataManager)

    override fun onItemClicked(item: JsonObject) {
        // Items without a youtubeKey do nothing when tapped, and for free resources the batch code
        // passed on is null.
        item.get("youtubeKey")?.asString?.let { (activity as? ResourcesListener)?.openVideo(it, batchCode()) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        batch = arguments?.getParcelable("param_batch_details")
        // Reads the same keys that newInstance writes; a fragment made any other way has no batch
        // and so shows free resources.
        settings = arguments?.getParcelable("param_coowner_settings")
    }

    fun setCoownerSettings(coownerSettings: BatchCoownerSettings?) {
        settings = coownerSettings
    }

    /** The add button of the tab; adding a resource belongs to the resource screens, outside this tab. */
    fun onFabClick() {
    }

    companion object {
        fun newInstance(batch: BatchList?, coownerSettings: BatchCoownerSettings?, isOnlineCourse: Boolean, courseId: Int, isFilterEnabled: Boolean = false) =
            ResourcesFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("param_batch_details", batch)
                    putParcelable("param_coowner_settings", coownerSettings)
                    putBoolean("PARAM_IS_ONLINE_COURSE", isOnlineCourse)
                    putInt("PARAM_COURSE_ID", courseId)
                    putBoolean("PARAM_IS_FILTER_ENABLED", isFilterEnabled)
                }
            }
    }
}
