/*
 * The attendance tab of a batch, built on BatchTabListFragment with tab "attendance" and the batch
 * code taken from the host activity. The host must implement AttendanceListener; otherwise
 * listener stays null and batchCode returns null. newInstance puts the co-owner settings in the
 * arguments, and they are read back on attach.
 */
package ff

import android.content.Context
import android.os.Bundle
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.ui.tutor.batchdetails.BatchTabListFragment

/** The batch's attendance tab: each class held, with how many were present. */
class AttendanceFragment : BatchTabListFragment() {
    interface AttendanceListener {
        fun getBatch(): BatchList?
        fun setOverlayVisible(enable: Boolean)
    }

    private var listener: AttendanceListener? = null
    /**
     * Reading this before onAttach, or on an instance not built by newInstance, throws because it
     * was never set.
     */
    lateinit var coownerSettings: BatchCoownerSettings

    override val tab = "attendance"

    override fun batchCode() = listener?.getBatch()?.batchCode

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? AttendanceListener
        arguments?.getParcelable<BatchCoownerSettings>("param_coowner_settings")?.let { coownerSettings = it }
    }

    /** Live mode is on while the attendance page is the one shown. */
    fun setLiveMode(live: Boolean) {
        isPageVisible = live
    }

    companion object AttendanceFragmentCompanion {
        /** The name a notification gives the attendance tab. */
        const val TAB_NAME = "AttendanceFragment"

        fun newInstance(coownerSettings: BatchCoownerSettings) = AttendanceFragment().apply {
            arguments = Bundle().apply { putParcelable("param_coowner_settings", coownerSettings) }
        }
    }
}
