/*
 * Works the registered-users screen, which lists five users for user 1. A filter sheet narrows the
 * list to parents, and a row's delete icon plus a confirm dialog removes that user from the
 * server. A bulk delete with nothing checked shows a snackbar. open waits for all five rows before
 * any test acts.
 */
package co.valmera.app

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.tutor.deleteuser.DeleteUserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RegisteredUsersTest : AppTest() {

    private fun open(): DeleteUserActivity {
        signIn(1)
        val screen = launch<DeleteUserActivity>(DeleteUserActivity::class.java)
        waitUntil { screen.findViewById<RecyclerView>(R.id.rv_users).adapter!!.itemCount == 5 }
        return screen
    }

    @Test
    fun theParentsFilterNarrowsTheListAndADeletedUserLeavesTheServer() {
        val screen = open()
        val count = screen.findViewById<TextView>(R.id.tv_users_count)
        assertEquals("All users (5)", count.text.toString())

        screen.findViewById<View>(R.id.ll_filter).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val rows = sheet.findViewById<android.view.ViewGroup>(R.id.llFilters)
        // The third filter row is the parents filter; tapping its name applies it and updates the
        // count header.
        rows.getChildAt(2).findViewById<View>(R.id.tvFilterName).performClick()
        waitUntil { count.text.toString() == "PARENTS (1)" }
        // The filter label's colour is checked against royalblue after a filter is applied.
        assertEquals(ContextCompat.getColor(screen, R.color.royalblue),
            screen.findViewById<TextView>(R.id.tvFilter).currentTextColor)

        val list = screen.findViewById<RecyclerView>(R.id.rv_users)
        // Measuring and laying out the list creates its rows, so position 0 can be reached.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Meera Kumar", row.findViewById<TextView>(R.id.tv_name).text.toString())
        row.findViewById<View>(R.id.iv_delete).performClick()
        // The confirm AlertDialog may not be showing straight after the tap, so the test waits
        // before pressing its positive button.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { count.text.toString() == "PARENTS (0)" }
        // Meera Kumar is user 3 on the server, so after the delete that user is gone.
        assertNull(server.user(3))
    }

    @Test
    fun deleteWithNoneCheckedAsksForOne() {
        val screen = open()
        shadowOf(screen).clickMenuItem(R.id.option_1)
        screen.findViewById<View>(R.id.btn_delete).performClick()
        waitUntil { screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals("Select one user at least",
            screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
    }
}
