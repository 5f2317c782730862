/*
 * Robolectric test of a parent's first launch. It seeds one child, goes from the splash screen
 * through login landing into the parent home, then checks the bottom tabs, the selected child, the
 * warning a parent gets on the batch tab and that a tab refresh adds no duplicates.
 */
package co.valmera.app

import android.content.Intent
import android.widget.TextView
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.parent.home.ParentHomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentHomeTest : AppTest() {

    @Test
    fun parentSeesTheFirstFiveTabsOfTheirFirstChild() {
        signIn(3)
        // the parent's children, as the login stores them from the user's details
        dataManager.setChildrenJson("""[{"studentId": 201, "name": "Ravi Kumar"}]""")
        // The app is started from its splash screen, so the home is reached through the same chain
        // of activities as a real launch.
        val splash = launchApp<KSplashActivity>()
        var next: Intent? = null
        // The splash moves on asynchronously, so its next intent is polled; next is a var because
        // the lambda assigns it.
        waitUntil { next = nextStarted(splash); next != null }
        // The login landing screen forwards the signed-in parent straight to the home, whose
        // intent is launched here.
        val home = launch<ParentHomeActivity>(nextStarted(launch<LoginLandingActivity>(next!!))!!)
        val menu = home.binding.bottomView.menu
        waitUntil { menu.size() == 5 }
        assertEquals(listOf("Home", "Batches", "Timetable", "Chats", "Reports"), (0 until 5).map { menu.getItem(it).title.toString() })
        // the server answers only for one of the parent's children
        assertEquals(201, dataManager.getSelectedStudentId())

        // a parent can't ask to join a batch
        home.binding.bottomView.selectedItemId = 1
        // On the batches tab the header tap ends in a snackbar and not a join request.
        home.binding.homeHeader.performClick()
        waitUntil { home.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals(home.getString(R.string.label_warning_only_student_can_request_batch),
            home.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())

        // tabs fetched again stand once each
        home.onRefreshTabs()
        // Waits for any permission dialog to close before the tabs are counted.
        waitUntil { !home.isPermissionDialogShowing }
        // Both the pager and the bottom menu still hold five entries after the refetch, so tabs
        // are replaced, not appended.
        assertEquals(5, home.binding.viewPagerHome.adapter!!.count)
        assertEquals(5, menu.size())
    }
}
