/*
 * Fills the batch's homework tab through the base list fragment. Each JSON item shows its topic
 * and, when tapped, opens HomeworkDetailActivity with its id, the batch code and the batch id. The
 * list is loaded again when that screen returns RESULT_OK, or when onHomeworkCreated is called.
 * Co-owner settings come from the arguments on attach, or from setCoownerSettings.
 */
package gf

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.ui.tutor.batchdetails.BatchTabListFragment
import co.valmera.app.ui.tutor.batchdetails.homework.detail.HomeworkDetailActivity
import com.google.gson.JsonObject

/** The batch's homework tab: the assignments given to the batch; one opens its review. */
class HomeworkFragment : BatchTabListFragment() {
    interface HomeworkListener {
        fun isHomeworkTabSelected(): Boolean
    }

    override val tab = "homework"

    override fun batchCode(): String? = arguments?.getString("PARAM_BATCH_CODE")

    /**
     * Expects every item to hold a string under topic; clicks also need an int under id.
     */
    override fun itemText(item: JsonObject): String = item.get("topic").asString

    override fun onItemClicked(item: JsonObject) {
        startActivityForResult(Intent(requireContext(), HomeworkDetailActivity::class.java)
            .putExtra("PARAM_HOMEWORK_ID", item.get("id").asInt).putExtra("PARAM_BATCH_CODE", batchCode())
            .putExtra("PARAM_BATCH_ID", arguments?.getInt("PARAM_BATCH_ID") ?: 0), REQUEST_HOMEWORK)
    }

    /** The review answers RESULT_OK when the homework changed (or was deleted): the list is loaded again. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_HOMEWORK && resultCode == Activity.RESULT_OK) loadItems()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This runs on every attach, so it replaces any value given earlier through
        // setCoownerSettings with the one in the arguments.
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
        /**
         * The request code that lets onActivityResult tell the review's answer apart from other
         * results.
         */
        private const val REQUEST_HOMEWORK = 4411

        /**
         * Puts the batch details and co-owner settings into the arguments; the batch code, batch
         * id and settings are the ones this class reads back.
         */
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
