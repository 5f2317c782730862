/*
 * Sets up the shared batch tab list for a student's attendance tab. The tab key and the batch code
 * from the arguments decide what the base class loads. The host is handed in through setListener
 * rather than found at attach.
 */
package attendance

import android.os.Bundle
import co.valmera.app.ui.tutor.batchdetails.BatchTabListFragment

/** A student's batch tab: the batch's attendance, one line per class day. */
class AttendanceFragment : BatchTabListFragment() {
    /** The batch screen that hosts this tab. */
    interface AttendanceListener {
        fun getCreatedDate(): String
    }

    private var listener: AttendanceListener? = null

    override val tab = "attendance"

    override fun batchCode(): String? = arguments?.getString("PARAM_BATCH_CODE")

    fun setListener(listener: AttendanceListener) {
        this.listener = listener
    }

    companion object AttendanceFragmentCompanion {
        const val TAB_NAME = "AttendanceFragment"

        fun newInstance(batchCode: String?, batchId: Int?, studentId: Int?) = AttendanceFragment().apply {
            arguments = Bundle().apply {
                putString("PARAM_BATCH_CODE", batchCode)
                putInt("PARAM_BATCH_ID", batchId ?: -1)
                // Missing ids are stored as -1 because a Bundle int cannot be null.
                putInt("PARAM_STUDENT_ID", studentId ?: -1)
            }
        }
    }
}
