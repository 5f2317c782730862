/*
 * Drives the broadcast composer against the app's test server. Each test opens it as the recipient
 * picker would, with two students chosen; one sends a message and checks what the server stored,
 * and the other sends nothing and checks that it is refused.
 */
package co.valmera.app

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.ui.common.chatV2.createBroadcast.CreateBroadcastActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BroadcastTest : AppTest() {

    /** As the recipient picker opens the composer in broadcast mode, with two students ticked. */
    private fun composer(): CreateBroadcastActivity {
        signIn(1)
        // The ids 2 and 4 are what the first test expects, in this order, as the stored
        // broadcast's recipientIds.
        val chosen = arrayListOf(ChatUser().apply { id = 2; name = "Ravi Kumar" }, ChatUser().apply { id = 4; name = "Asha Verma" })
        return launch(Intent(app, CreateBroadcastActivity::class.java)
            .putExtra("PARAM_SELECTED_LIST", chosen)
            .putExtra("PARAM_UNSELECTED_LIST", arrayListOf<ChatUser>())
            .putExtra("PARAM_IS_ALL_SELECTED", false)
            .putExtra("PARAM_SELECTED_COUNT", 2))
    }

    @Test
    fun aBroadcastToTwoRecipientsIsOnTheServerForBothAndTheScreenCloses() {
        val screen = composer()
        assertEquals("2 recipients", screen.findViewById<TextView>(R.id.tv_recipients_count).text.toString())
        screen.findViewById<EditText>(R.id.et_message).setText("Class at 5")
        screen.findViewById<View>(R.id.iv_send_message).performClick()
        // The test reads server state only after the screen is finishing, so the assertions do not
        // race the send.
        waitUntil { screen.isFinishing }
        // Reads the first stored broadcast; its text is nested one level down, under
        // message.message.
        val broadcast = server.state.getAsJsonArray("broadcasts")[0].asJsonObject
        assertEquals("Class at 5", broadcast["message"].asJsonObject["message"].asString)
        assertEquals(listOf(2, 4), broadcast["recipientIds"].asJsonArray.map { it.asInt })
    }

    @Test
    fun anEmptyMessageWithoutAttachmentIsNotSent() {
        val screen = composer()
        screen.findViewById<View>(R.id.iv_send_message).performClick()
        // The snackbar view appears only after the click is handled, so the test polls for it
        // before reading its text.
        waitUntil { screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals("Message cant empty", screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        // requests counts calls made to the given path; zero shows the empty message never left
        // the app.
        assertEquals(0, requests("chat/broadcast"))
    }
}
