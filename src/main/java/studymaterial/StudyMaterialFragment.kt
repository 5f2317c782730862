/*
 * A BatchTabListFragment that supplies its tab key, the batch code and the co-owner settings, all
 * read from the arguments newInstance packs.
 */
package studymaterial

import android.content.Context
import android.os.Bundle
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.ui.tutor.batchdetails.BatchTabListFragment

/** A student's batch tab: the batch's study material. */
class StudyMaterialFragment : BatchTabListFragment() {
    /** The batch screen that hosts this tab. */
    interface StudyMaterialListener {
        fun setProgressVisible(visible: Boolean)
        fun setRefreshing(isRefreshing: Boolean)
        fun canShowContent(): Boolean
        fun onTabChanged(position: Int, isCurrentTabEmpty: Boolean)
        fun setEmptyState(isEmpty: Boolean)
        fun onEmptyState()
    }

    override val tab = "studymaterial"

    /**
     * A missing or differently typed batch argument yields a null code.
     */
    override fun batchCode(): String? = (arguments?.getParcelable("param_batch_details") as? BatchList)?.batchCode

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Read in onAttach so the settings are set before the view is created; a missing argument
        // leaves them null.
        settings = arguments?.getParcelable("param_coowner_settings")
    }

    companion object {
        /**
         * Packs batch, settings, online flag and course id under the param_ keys; batch and
         * settings may be null.
         */
        fun newInstance(batch: BatchList?, coownerSettings: BatchCoownerSettings?, isOnlineCourse: Boolean, courseId: Int) = StudyMaterialFragment().apply {
            arguments = Bundle().apply {
                putParcelable("param_batch_details", batch)
                putParcelable("param_coowner_settings", coownerSettings)
                putBoolean("param_is_online_course", isOnlineCourse)
                putInt("param_course_id", courseId)
            }
        }
    }
}
