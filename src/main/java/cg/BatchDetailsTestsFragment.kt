package cg

import android.content.Context
import android.os.Bundle
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.ui.tutor.batchdetails.BatchTabListFragment

/** The batch's tests tab: the tests given to the batch. */
class BatchDetailsTestsFragment : BatchTabListFragment() {
    interface BatchDetailsTestsListener {
        fun onBatchUpdated()
    }

    private var listener: BatchDetailsTestsListener? = null
    private var batch: BatchList? = null

    override val tab = "tests"

    override fun batchCode() = batch?.batchCode

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? BatchDetailsTestsListener
        batch = arguments?.getParcelable("param_batch_details")
        settings = arguments?.getParcelable("param_coowner_settings")
    }

    fun setCoownerSettings(coownerSettings: BatchCoownerSettings?) {
        settings = coownerSettings
    }

    /** The add button of the tab; creating a test belongs to the test screens, outside this tab. */
    fun onFabClicked(source: String) {
    }

    fun onBatchUpdated(batch: BatchList?) {
        this.batch = batch
        loadItems()
        listener?.onBatchUpdated()
    }

    companion object {
        const val TAG = "BatchDetailsTestsFragment"

        fun newInstance(batch: BatchList?, coownerSettings: BatchCoownerSettings?) = BatchDetailsTestsFragment().apply {
            arguments = Bundle().apply {
                putParcelable("param_batch_details", batch)
                putParcelable("param_coowner_settings", coownerSettings)
            }
        }
    }
}
