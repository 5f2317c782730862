/*
 * Shows NotificationInfoSheet with a two-line bullet list on a bare host activity. The test checks
 * that the second line is bound into the list and that the dismiss button removes the sheet. Each
 * step idles the main looper first, because showing and dismissing the sheet are fragment
 * transactions that run on it.
 */
package co.valmera.app

import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.common.notifications.create.NotificationInfoSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationInfoSheetTest : AppTest() {

    @Test
    fun theBulletListShowsAndTheSheetCloses() {
        // its host, the notification composer, is not in the first commit: a plain activity hosts it
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val sheet = NotificationInfoSheet.newInstance(arrayListOf("Pick who gets it", "Write the message"))
        sheet.show(host.supportFragmentManager, "info")
        // Runs the pending show transaction so the sheet has a view for requireView.
        shadowOf(Looper.getMainLooper()).idle()
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Robolectric does no real layout, so measuring and laying out the list by hand makes it
        // bind its view holders; without this, findViewHolderForAdapterPosition would return null.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        // Position 1 is the second string passed to newInstance.
        assertEquals("Write the message", list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tv_info).text.toString())
        sheet.requireView().findViewById<TextView>(R.id.dismiss_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After the dismiss transaction runs, the fragment is no longer attached to the host.
        assertFalse(sheet.isAdded)
    }
}
