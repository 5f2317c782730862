/*
 * Follows a signed-in tutor from the launcher splash through the login landing screen to
 * HomeActivity, then selects the Chats tab and checks the server's conversations as listed there.
 * openChatsTab returns the home screen together with the tab's list once both conversations are
 * shown.
 */
package co.valmera.app

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatsListTest : AppTest() {

    /** A signed-in tutor goes from the launcher to the tutor home and opens its Chats tab. */
    private fun openChatsTab(): Pair<HomeActivity, RecyclerView> {
        signIn(1)
        val splash = launchApp<KSplashActivity>()
        var next: Intent? = null
        // The splash starts its next screen asynchronously, so the test polls nextStarted until it
        // has done so.
        waitUntil { next = nextStarted(splash); next != null }
        // With the user already signed in, the landing screen starts the home screen, and that
        // intent is launched as HomeActivity.
        val home = launch<HomeActivity>(nextStarted(launch<LoginLandingActivity>(next!!))!!)
        // The test waits for the five-item tutor menu before selecting item id 2.
        waitUntil { home.binding.bottomView.menu.size() == 5 }
        home.binding.bottomView.selectedItemId = 2
        // The fragment at pager position 2 holds the conversation list.
        val list = home.getPagerAdapter().getItem(2).requireView().findViewById<RecyclerView>(R.id.rvConversations)
        waitUntil { list.adapter!!.itemCount == 2 }
        return home to list
    }

    /**
     * Reads the text of the given view in the bound row at position; it throws if that row is not
     * bound.
     */
    private fun row(list: RecyclerView, position: Int, id: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()

    @Test
    fun theChatsTabListsTheServersConversationsWithUnreadCountsAndATapOpensOne() {
        val (home, list) = openChatsTab()
        assertEquals("Ravi Kumar", row(list, 0, R.id.tvConversationName))
        assertEquals("Is there a class today?", row(list, 0, R.id.tvLastMessage))
        assertEquals("2", row(list, 0, R.id.tvUnreadCount))
        assertEquals("Algebra 101 group", row(list, 1, R.id.tvConversationName))
        assertEquals("0", row(list, 1, R.id.tvUnreadCount))
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val started = nextStarted(home)!!
        assertEquals(ChatWindowActivity::class.java.name, started.component!!.className)
        // The conversation id travels as a string extra.
        assertEquals("30", started.getStringExtra("PARAM_CONVERSATION_ID"))
    }
}
