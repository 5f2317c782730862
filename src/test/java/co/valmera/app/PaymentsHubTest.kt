/*
 * Checks the tutor payments hub. With premium status set on the server, it shows four tabs, lists
 * unpaid and upcoming students, and lets the tutor view as another tutor; without premium status,
 * it toasts and closes. Viewing as another tutor finishes the hub and starts a fresh one, and the
 * test relaunches that intent to check the other tutor's data.
 */
package co.valmera.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.tutor.feemanagement.PaymentsActivity
import d9.BaseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentsHubTest : AppTest() {

    /**
     * Names come from the rows currently laid out, so the list stays empty until the fragment has
     * a view and its rows are bound; waitUntil polls until it matches.
     */
    private fun BaseFragment.names(): List<String> {
        val list = view?.findViewById<RecyclerView>(R.id.recycler_view) ?: return emptyList()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_student_name).text.toString() }
    }

    @Test
    fun premiumTutorsSeeTheirFeesAndViewAsAnotherTutor() {
        signIn(1)
        server.user(1).addProperty("premiumStatus", 1)
        server.user(5).addProperty("premiumStatus", 1)
        val hub = launch<PaymentsActivity>(PaymentsActivity::class.java)
        waitUntil { hub.unpaidFragment?.names() == listOf("Ravi Kumar") }
        assertEquals("Tara Singh", hub.findViewById<TextView>(R.id.tv_tutor_name)!!.text.toString())
        assertEquals(listOf("UNPAID", "UPCOMING", "PAID", "STUDENTS"), (0 until hub.pagerAdapter.count).map { hub.pagerAdapter.getPageTitle(it) })
        hub.binding.viewPager.currentItem = 1
        waitUntil { hub.upcomingFragment.names() == listOf("Asha Verma") }

        hub.findViewById<View>(R.id.ll_view_as)!!.performClick()
        val tutors = hub.tutorBottomSheet.findViewById<RecyclerView>(R.id.rv_users)!!
        waitUntil { tutors.childCount == 2 }
        // Tapping the second tutor finishes this hub; the intent it started is then launched to
        // show that tutor's fees.
        tutors.getChildAt(1).performClick()
        assertTrue(hub.isFinishing)

        val asArjun = launch<PaymentsActivity>(nextStarted(hub)!!)
        waitUntil { asArjun.unpaidFragment?.names() == listOf("Kabir Mehta") }
        assertEquals("Arjun Mehta", asArjun.findViewById<TextView>(R.id.tv_tutor_name)!!.text.toString())
    }

    @Test
    fun withoutAPremiumTutorTheHubSaysPremiumOnlyAndCloses() {
        signIn(1)
        val hub = launch<PaymentsActivity>(PaymentsActivity::class.java)
        waitUntil { hub.isFinishing }
        assertEquals("Premium only access", ShadowToast.getTextOfLatestToast())
    }
}
