/*
 * Robolectric tests for the chat recipient picker, opened by deeplink either to start a group chat
 * or to build a broadcast. The helpers read and tick users by the names in the laid-out rows.
 * Group tests check the participant rules and that creating a group writes a conversation with the
 * signed-in user and the ticked users to the server's state. Broadcast tests cover the filter
 * sheet, including that applying a filter clears the current selection, and the selection passed
 * on to the composer.
 */
package co.valmera.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.chatV2.createBroadcast.CreateBroadcastActivity
import co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.RecipientAdapter
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import mj.DeeplinkHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SelectRecipientTest : AppTest() {

    /** The picker as the chat tab's option deeplink opens it, with the first page of users shown. */
    private fun picker(type: String): SelectRecipientActivity {
        signIn(1)
        val deeplink = DeeplinkModel().apply { screen = "SCREEN_SELECT_RECIPIENT"; paramOne = type }
        val screen = launch<SelectRecipientActivity>(DeeplinkHandler.getDeeplinkIntent(app, deeplink))
        // Waits until the first page of users has been laid out, so callers can tick by name at
        // once.
        waitUntil { names(screen).isNotEmpty() }
        return screen
    }

    private fun list(screen: SelectRecipientActivity) = screen.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Reads only rows that are attached to the list, not every item in the adapter.
     */
    private fun names(screen: SelectRecipientActivity) = list(screen).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() }
    }

    /**
     * Clicks the first attached row with that name; first throws if no such row is on screen.
     */
    private fun tick(screen: SelectRecipientActivity, name: String) {
        val rv = list(screen)
        (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvName).text.toString() == name }.performClick()
    }

    @Test
    fun aGroupWithOneTickedUserAsksForThreeParticipants() {
        val screen = picker("start_group_chat")
        tick(screen, "Ravi Kumar")
        screen.findViewById<TextView>(R.id.nextButton).performClick()
        // One ticked user is not enough for a group, so the picker shows a toast and starts
        // nothing.
        assertEquals("We need atleast 3 participants in gp", ShadowToast.getTextOfLatestToast())
        assertEquals(null, nextStarted(screen))
    }

    @Test
    fun twoTickedUsersGoOnToNameTheGroupWhichIsCreatedOnTheServer() {
        val screen = picker("start_group_chat")
        tick(screen, "Ravi Kumar")
        tick(screen, "Asha Verma")
        screen.findViewById<TextView>(R.id.nextButton).performClick()
        val group = launch<CreateGroupActivity>(nextStarted(screen)!!)
        group.findViewById<EditText>(R.id.et_group_name).setText("Doubts")
        group.findViewById<TextView>(R.id.btn_create).performClick()
        waitUntil { group.isFinishing }
        // The group is looked up by name in the server's stored conversations.
        val created = server.state.getAsJsonArray("chatConversations").map { it.asJsonObject }.first { it["name"]?.asString == "Doubts" }
        assertEquals("50", created["conversationId"].asString)
        // The members are the signed-in user (1) and the two ticked users (2 and 4).
        assertEquals(setOf(1, 2, 4), created["members"].asJsonArray.map { it.asInt }.toSet())
    }

    @Test
    fun nextWithNoneTickedAsksToSelectRecipients() {
        val screen = picker("start_group_chat")
        screen.findViewById<TextView>(R.id.nextButton).performClick()
        assertEquals("Select recipients", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun searchNarrowsTheUsers() {
        val screen = picker("start_group_chat")
        // Six users are loaded before the search, and "kumar" matches two of them.
        assertEquals(6, list(screen).adapter!!.itemCount)
        screen.findViewById<EditText>(R.id.et_search).setText("kumar")
        waitUntil { list(screen).adapter!!.itemCount == 2 }
        assertEquals(listOf("Ravi Kumar", "Meera Kumar"), names(screen))
    }

    /** The broadcast picker with its filter sheet open, once the filters have loaded. */
    private fun pickerWithFilterSheet(): SelectRecipientActivity {
        val screen = picker("broadcast")
        // A tap before the filters have loaded only loads them, as the code does.
        waitUntil { screen.presenter.filterData.batches.isNotEmpty() }
        // Opens the sheet only after the filters are there, as the comment above requires.
        screen.findViewById<TextView>(R.id.filterButton).performClick()
        // Waits until the sheet fragment has a view, so its lists can be read.
        waitUntil { screen.supportFragmentManager.findFragmentByTag("FILTER_BOTTOM_SHEET")?.view != null }
        return screen
    }

    @Test
    fun aBatchFilterNarrowsTheUsersToItsStudents() {
        val screen = pickerWithFilterSheet()
        val sheet = screen.supportFragmentManager.findFragmentByTag("FILTER_BOTTOM_SHEET")!!.requireView()
        val batches = sheet.findViewById<RecyclerView>(R.id.batches_recycler)
        waitUntil { batches.adapter?.itemCount == 2 }
        // Exact 800-pixel specs give the batch list a real size, so its rows are laid out and
        // clickable.
        val size = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY)
        batches.measure(size, size)
        batches.layout(0, 0, 800, 800)
        // Selects the second batch before applying the filters.
        batches.getChildAt(1).performClick()
        sheet.findViewById<TextView>(R.id.apply_button).performClick()
        waitUntil { list(screen).adapter!!.itemCount == 1 }
        assertEquals(listOf("Neha Joshi"), names(screen))
    }

    @Test
    fun aFilterSheetOpenAtARotationClosesAndTheScreenStays() {
        // Recreating with the sheet open must drop the sheet without finishing the picker.
        val again = recreate(pickerWithFilterSheet())
        assertNull(again.supportFragmentManager.findFragmentByTag("FILTER_BOTTOM_SHEET"))
        assertFalse(again.isFinishing)
    }

    @Test
    fun applyingAFilterDropsTheEarlierSelection() {
        val screen = picker("broadcast")
        tick(screen, "Ravi Kumar")
        waitUntil { screen.presenter.filterData.batches.isNotEmpty() }
        val batch = screen.presenter.filterData.batches.first { it.id == 12 }
        // Calls the filter update directly with batch 12 in the batch list and in the batch map;
        // every other list and map stays empty.
        screen.updateFilterLists(arrayListOf(), arrayListOf(batch), arrayListOf(), arrayListOf(), hashMapOf(), hashMapOf(12 to batch), hashMapOf(), hashMapOf())
        waitUntil { list(screen).adapter!!.itemCount == 1 }
        // Ravi Kumar was ticked before the filter, yet no user is selected afterwards.
        assertEquals(0, (list(screen).adapter as RecipientAdapter).selectedUsers().size)
    }

    @Test
    fun broadcastNextOpensTheComposerWithTheSelection() {
        val screen = picker("broadcast")
        tick(screen, "Ravi Kumar")
        tick(screen, "Asha Verma")
        screen.findViewById<TextView>(R.id.nextButton).performClick()
        val started = nextStarted(screen)!!
        assertEquals(CreateBroadcastActivity::class.java.name, started.component!!.className)
        // The count sent to the composer matches the two ticked users.
        assertEquals(2, started.getIntExtra("PARAM_SELECTED_COUNT", 0))
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val selected = started.getSerializableExtra("PARAM_SELECTED_LIST") as ArrayList<ChatUser>
        // Ravi Kumar and Asha Verma map to user ids 2 and 4.
        assertEquals(setOf(2, 4), selected.map { it.userId }.toSet())
    }
}
