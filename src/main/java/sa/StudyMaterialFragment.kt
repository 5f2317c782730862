package sa

import android.content.Context
import android.os.Bundle
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.ui.tutor.batchdetails.BatchTabListFragment

/** The batch's study material tab: the notes and documents shared with the batch. */
class StudyMaterialFragment : BatchTabListFragment() {
    interface StudyMaterialListener {
        fun onPageSelectedTab(index: Int)
    }

    private var batch: BatchList? = null

    override val tab = "studymaterial"

    override fun batchCode() = batch?.batchCode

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
    }
}
