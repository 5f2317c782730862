/*
 * Fills the shared batch tab list with the batch's tests and opens the create-test wizard from the
 * add button. The batch comes from the arguments on attach and is replaced by onBatchUpdated; its
 * code is what the list asks for. A wizard that ends with RESULT_OK triggers a reload, matched by
 * the private request code.
 */
package cg

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.ui.tutor.batchdetails.BatchTabListFragment
import co.valmera.app.ui.tutor.createtest.CreateTestActivity

/** The batch's tests tab: the tests given to the batch. */
class BatchDetailsTestsFragment : BatchTabListFragment() {
    interface BatchDetailsTestsListener {
        fun onBatchUpdated()
    }

    private var listener: BatchDetailsTestsListener? = null
    private var batch: BatchList? = null

    override val tab = "tests"

    /**
     * Null until a batch is known, from the arguments or from onBatchUpdated.
     */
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

    /** The add button of the tab: the assign-test wizard for this batch; a test it assigns shows in the list. */
    fun onFabClicked(source: String) {
        // The current batch goes to the wizard under the same key the arguments use.
        startActivityForResult(Intent(requireContext(), CreateTestActivity::class.java).putExtra("param_batch_details", batch), REQUEST_CREATE_TEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other requests, and cancelled or failed results, leave the list as it is.
        if (requestCode == REQUEST_CREATE_TEST && resultCode == Activity.RESULT_OK) loadItems()
    }

    fun onBatchUpdated(batch: BatchList?) {
        // Stored first so the reload below asks for the new batch's code; the host hears of the
        // change last.
        this.batch = batch
        loadItems()
        listener?.onBatchUpdated()
    }

    companion object {
        const val TAG = "BatchDetailsTestsFragment"
        private const val REQUEST_CREATE_TEST = 4321

        fun newInstance(batch: BatchList?, coownerSettings: BatchCoownerSettings?) = BatchDetailsTestsFragment().apply {
            arguments = Bundle().apply {
                putParcelable("param_batch_details", batch)
                putParcelable("param_coowner_settings", coownerSettings)
            }
        }
    }
}
