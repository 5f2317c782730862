/*
 * Checks the faculty list of course 555: removing a faculty after confirming, and opening the
 * faculty rights screen. The rows are read back through texts. The server's obatchFaculties array
 * shows what the removal changed.
 */
package co.valmera.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.common.videostore.batchdetail.faculties.StoreFacultiesActivity
import co.valmera.app.ui.common.videostore.batchdetail.faculties.permissions.StoreFacultyPermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoreFacultiesTest : AppTest() {

    /**
     * Reads one text from every row; it throws if any row lacks a view holder, so it suits only
     * lists short enough to be laid out whole.
     */
    private fun RecyclerView.texts(id: Int) =
        (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id).text.toString() }

    private fun facultyIds() = server.state.getAsJsonArray("obatchFaculties").map { it.asJsonObject.get("id").asInt }

    @Test
    fun removedFacultyLeavesTheCourseAndTheRightsAreShown() {
        signIn(1)
        val screen: StoreFacultiesActivity = launch(Intent(app, StoreFacultiesActivity::class.java).putExtra("param_course_id", 555))
        val rows = screen.findViewById<RecyclerView>(R.id.rv_faculties)
        waitUntil { rows.adapter!!.itemCount == 2 }
        assertEquals(listOf("Tara Singh", "Meena Iyer"), rows.texts(R.id.tv_store_faculty))

        rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.iv_faculty_delete).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Deleting asks first, with the remove_confirmation string as the dialog's title.
        assertEquals(app.getString(R.string.remove_confirmation), dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        dialog.findViewById<View>(R.id.btn_positive).performClick()
        // Only faculty 560 remains on the server, and the list shrinks to one row.
        waitUntil { facultyIds() == listOf(560) && rows.adapter!!.itemCount == 1 }
        assertEquals("Faculty removed", ShadowToast.getTextOfLatestToast())

        screen.findViewById<View>(R.id.tv_view_faculty_permission).performClick()
        val rights: StoreFacultyPermissionActivity = launch(nextStarted(screen)!!)
        assertEquals("A faculty of this course", rights.findViewById<TextView>(R.id.title).text.toString())
        // The rights screen shows the course-faculty title and lists 4 rights.
        assertEquals(4, rights.findViewById<RecyclerView>(R.id.permission_list).adapter!!.itemCount)
    }
}
