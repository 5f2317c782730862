package sa

import android.content.Context
import android.os.Bundle
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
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

    override fun fetchItems(dataManager: DataManager) =
        if (batch == null) dataManager.fetchFreeResources(dataManager.getAccessToken(), "folders", selectedTagIds(), null)
        else super.fetchItems(dataManager)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        batch = arguments?.getParcelable("param_batch_details")
        settings = arguments?.getParcelable("param_coowner_settings")
    }

    fun setCoownerSettings(coownerSettings: BatchCoownerSettings?) {
        settings = coownerSettings
    }

    companion object {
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
