/*
 * Reuses BatchTabListFragment's list under the tab key "live". newInstance stores the entity id
 * and type in arguments, and the entity id, read back as text, serves as the batch code.
 */
package live

import android.os.Bundle
import co.valmera.app.ui.tutor.batchdetails.BatchTabListFragment

/** A student's batch tab: the batch's live classes. */
class LiveFragment : BatchTabListFragment() {
    override val tab = "live"

    override fun batchCode(): String? = arguments?.getInt("PARAM_ENTITY_ID")?.toString()

    companion object {
        fun newInstance(entityId: Int, entityType: Int) = LiveFragment().apply {
            arguments = Bundle().apply {
                putInt("PARAM_ENTITY_ID", entityId)
                putInt("PARAM_ENTITY_TYPE", entityType)
            }
        }
    }
}
