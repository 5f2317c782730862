/*
 * Checks the chat contacts screen. openContacts signs in, adds one more user to the server and
 * waits for seven contacts. Tests then filter by search, open a ChatWindowActivity for the tapped
 * contact, and follow the camera permission that the tap asks for. Without the permission, the tap
 * shows a prompt, which the tests either dismiss or answer; in the search test the permission is
 * granted beforehand, so the chat opens straight away.
 */
package co.valmera.app

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.chat.contacts.ChatContactsActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatContactsTest : AppTest() {

    private fun openContacts(): ChatContactsActivity {
        signIn(1)
        // The user is added under the server's lock before the screen launches, so the first
        // contacts load already includes Anand Rao.
        synchronized(server) {
            server.array("users").add(JsonObject().apply {
                addProperty("id", 40)
                addProperty("name", "Anand Rao")
                addProperty("type", 1)
            })
        }
        val activity = launch(ChatContactsActivity::class.java)
        // Seven is the contact count once the added user is included.
        waitUntil { activity.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount == 7 }
        return activity
    }

    /** The contacts screen with its first contact tapped, which asks for the camera. */
    private fun tapFirstContact(): ChatContactsActivity {
        val activity = openContacts()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        // With no camera permission granted, this tap shows a prompt instead of opening the chat.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return activity
    }

    @Test
    fun searchNarrowsTheContactsAndATapOpensTheConversation() {
        val activity = openContacts()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Passing false changes the query without submitting it; the list still narrows as the
        // text changes.
        activity.findViewById<SearchView>(R.id.search_view).setQuery("an", false)
        // Of the seven contacts, only one matches "an".
        waitUntil { list.adapter!!.itemCount == 1 }
        activity.findViewById<SearchView>(R.id.search_view).setQuery("", false)
        waitUntil { list.adapter!!.itemCount == 7 }

        // Granting the camera here lets the tap below open the conversation instead of prompting.
        shadowOf(activity.application as Application).grantPermissions(Manifest.permission.CAMERA)
        activity.findViewById<SearchView>(R.id.search_view).setQuery("an", false)
        // The test waits for both the narrowed list and a bound row, because the click needs a
        // view holder.
        waitUntil { list.findViewHolderForAdapterPosition(0) != null && list.adapter!!.itemCount == 1 }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // nextStarted gives the intent the activity launched, or null when there is none; here it
        // must name ChatWindowActivity.
        val intent = nextStarted(activity)!!
        assertEquals(ChatWindowActivity::class.java.name, intent.component!!.className)
        val participant = intent.getParcelableExtra<DbParticipant>("Participant_Parcel")!!
        assertEquals(40, participant.userId)
        assertEquals("Anand Rao", participant.name)
    }

    @Test
    fun withoutTheCameraTheChatDoesNotOpen() {
        val activity = tapFirstContact()
        // Dismissing the prompt is treated as refusing the camera.
        ShadowDialog.getLatestDialog().dismiss()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Camera permission is required" }
        // No intent was started, so the chat did not open.
        assertEquals(null, nextStarted(activity))
    }

    @Test
    fun grantingTheCameraWhenAskedShowsNoRefusal() {
        val activity = tapFirstContact()
        // answerPermissionPrompt hands the activity a granted result for its pending request.
        answerPermissionPrompt(activity, PackageManager.PERMISSION_GRANTED)
        // No toast was shown at all, so the refusal message did not appear.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }
}
