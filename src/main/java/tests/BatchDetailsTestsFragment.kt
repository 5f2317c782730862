/*
 * A tests tab that gives its base list fragment the tab name, the batch code and the co-owner
 * settings, all read from the arguments that newInstance packs.
 */
package tests

import android.content.Context
import android.os.Bundle
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.ui.tutor.batchdetails.BatchTabListFragment

/** A student's batch tab: the batch's tests. */
class BatchDetailsTestsFragment : BatchTabListFragment() {
    /** The batch screen that hosts this tab. */
    interface BatchDetailsTestsListener {
        fun onBatchUpdated()
    }

    override val tab = "tests"

    /**
     * Null when no batch was passed, since newInstance accepts a null BatchList.
     */
    override fun batchCode(): String? = (arguments?.getParcelable("param_batch_details") as? BatchList)?.batchCode

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Settings are read in onAttach, which runs before any view callback, so the base fragment
        // has them before it builds views.
        settings = arguments?.getParcelable("param_coowner_settings")
    }

    companion object {
        fun newInstance(batch: BatchList?, coownerSettings: BatchCoownerSettings?) = BatchDetailsTestsFragment().apply {
            arguments = Bundle().apply {
                putParcelable("param_batch_details", batch)
                putParcelable("param_coowner_settings", coownerSettings)
            }
        }
    }
}
