package gf

import android.content.Context
import android.os.Bundle
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.ui.tutor.batchdetails.BatchTabListFragment

/** The batch's homework tab: the assignments given to the batch, with their due dates. */
class HomeworkFragment : BatchTabListFragment() {
    interface HomeworkListener {
        fun isHomeworkTabSelected(): Boolean
    }

    override val tab = "homework"

    override fun batchCode(): String? = arguments?.getString("PARAM_BATCH_CODE")

    override fun onAttach(context: Context) {
        super.onAttach(context)
        settings = arguments?.getParcelable("param_coowner_settings")
    }

    fun setCoownerSettings(coownerSettings: BatchCoownerSettings?) {
        settings = coownerSettings
    }

    /** A homework was created elsewhere: the list is loaded again. */
    fun onHomeworkCreated() {
        loadItems()
    }

    /** The add button of the tab; creating homework belongs to the homework screens, outside this tab. */
    fun onAddClick() {
    }

    companion object {
        fun newInstance(batchCode: String?, batchName: String?, batchId: Int, ownerId: Int, coownerSettings: BatchCoownerSettings?) =
            HomeworkFragment().apply {
                arguments = Bundle().apply {
                    putString("PARAM_BATCH_CODE", batchCode)
                    putString("PARAM_BATCH_NAME", batchName)
                    putInt("PARAM_BATCH_ID", batchId)
                    putInt("PARAM_BATCH_OWNER_ID", ownerId)
                    putParcelable("param_coowner_settings", coownerSettings)
                }
            }
    }
}
