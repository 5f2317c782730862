/*
 * Shows a batch's resources tab through the shared batch tab list, which does the fetching and
 * display. newInstance stores the batch, co-owner settings, online-course flag and course id in
 * the arguments. onAttach reads the batch and settings back out, and every load first checks the
 * connection.
 */
package resources

import android.content.Context
import android.os.Bundle
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.ui.tutor.batchdetails.BatchTabListFragment

/** A student's batch tab: the batch's videos; with no connection it tells the host. */
class ResourcesFragment : BatchTabListFragment() {
    /** The batch screen that hosts this tab. */
    interface ResourcesListener {
        fun onDataEmpty()
        fun onNoInternet()
    }

    private var listener: ResourcesListener? = null

    override val tab = "resources"

    override fun batchCode(): String? = (arguments?.getParcelable("param_batch_details") as? BatchList)?.batchCode

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener leaves it null, and offline loads then pass
        // without a word.
        listener = context as? ResourcesListener
        settings = arguments?.getParcelable("param_coowner_settings")
    }

    override fun loadData() {
        // Offline, nothing is fetched, and the host decides what to show instead.
        if (!isInternetConnected()) listener?.onNoInternet() else super.loadData()
    }

    companion object {
        fun newInstance(batch: BatchList?, coownerSettings: BatchCoownerSettings?, isOnlineCourse: Boolean, courseId: Int) = ResourcesFragment().apply {
            arguments = Bundle().apply {
                putParcelable("param_batch_details", batch)
                putParcelable("param_coowner_settings", coownerSettings)
                putBoolean("param_is_online_course", isOnlineCourse)
                putInt("param_course_id", courseId)
            }
        }
    }
}
