/*
 * Shows one batch's live classes as a tab. newInstance packs the entity id, type, name, student
 * permission and student count into the arguments. This class gives the base list fragment the tab
 * name "live" and a batch code made from the entity id, and refreshLive reloads through the base
 * loadItems.
 */
package ab

import android.os.Bundle
import co.valmera.app.ui.tutor.batchdetails.BatchTabListFragment

/** The batch's live tab: the batch's live classes, found by the batch id. */
class LiveFragment : BatchTabListFragment() {
    interface LiveVideosListener {
        fun onLoadingChanged(isLoading: Boolean)
        fun onRefreshChanged(isRefreshing: Boolean)
    }

    override val tab = "live"

    /**
     * With arguments present, an entity id of 42 gives "42" and a missing key gives "0". With no
     * arguments at all the code is null.
     */
    override fun batchCode(): String? = arguments?.getInt("PARAM_ENTITY_ID")?.toString()

    fun refreshLive() {
        loadItems()
    }

    companion object {
        fun newInstance(entityId: Int, entityType: Int, name: String?, hasStudentPermission: Boolean, studentsCount: Int?) =
            LiveFragment().apply {
                arguments = Bundle().apply {
                    putInt("PARAM_ENTITY_ID", entityId)
                    putInt("PARAM_ENTITY_TYPE", entityType)
                    putString("PARAM_BATCH_NAME", name)
                    putBoolean("PARAM_HAS_STUDENT_PERMISSION", hasStudentPermission)
                    putInt("PARAM_STUDENTS_COUNT", studentsCount ?: 0)
                }
            }
    }
}
