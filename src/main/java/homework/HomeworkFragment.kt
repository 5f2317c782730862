/*
 * A batch tab built on BatchTabListFragment. It supplies the batch code and the request for the
 * student's homework list. A tapped item opens its detail screen for a result, and the list
 * reloads whenever that screen returns.
 */
package homework

import android.content.Intent
import android.os.Bundle
import co.valmera.app.ui.student.batchdetails.homework.StudentHomeworkDetailActivity
import co.valmera.app.ui.tutor.batchdetails.BatchTabListFragment
import com.google.gson.JsonObject
import data.DataManager

/** A student's batch tab: the batch's homework with the student's status; one opens its detail. */
class HomeworkFragment : BatchTabListFragment() {
    /** The batch screen that hosts this tab. */
    interface HomeworkListener {
        fun isHomeworkSelected(): Boolean
    }

    override val tab = "homework"

    /**
     * This is null when the fragment was created without arguments.
     */
    override fun batchCode(): String? = arguments?.getString("PARAM_BATCH_CODE")

    /**
     * Without a batch code this returns null rather than a request.
     */
    override fun fetchItems(dataManager: DataManager) =
        batchCode()?.let { dataManager.fetchStudentHomeworkList(dataManager.getAccessToken(), it) }

    override fun onItemClicked(item: JsonObject) {
        // Every list item must carry a numeric "id". The batch id falls back to 0 when there are
        // no arguments.
        startActivityForResult(Intent(requireContext(), StudentHomeworkDetailActivity::class.java)
            .putExtra("PARAM_HOMEWORK_ID", item.get("id").asInt)
            .putExtra("PARAM_BATCH_ID", arguments?.getInt("PARAM_BATCH_ID") ?: 0), REQUEST_HOMEWORK)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The list reloads for any result code, so it also refreshes after the detail screen is
        // closed with back.
        if (requestCode == REQUEST_HOMEWORK) loadItems()
    }

    companion object {
        /**
         * This code marks the result as coming from the homework detail screen.
         */
        private const val REQUEST_HOMEWORK = 4410

        /**
         * These keys must match the ones batchCode and onItemClicked read.
         */
        fun newInstance(batchCode: String?, batchName: String?, batchId: Int, ownerId: Int, studentId: String?) = HomeworkFragment().apply {
            arguments = Bundle().apply {
                putString("PARAM_BATCH_CODE", batchCode)
                putString("PARAM_BATCH_NAME", batchName)
                putInt("PARAM_BATCH_ID", batchId)
                putInt("PARAM_OWNER_ID", ownerId)
                putString("PARAM_STUDENT_ID", studentId)
            }
        }
    }
}
