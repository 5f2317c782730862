/*
 * Walks a student's live room through a poll the tutor sends, from its arrival to the answer.
 * pollInTheRoom signs in user 2, opens the room, and waits until the app reports being in it. It
 * then posts a poll to the server as user 1 and wraps the returned poll in a create-poll
 * broadcast. A second SDK client joined as the tutor sends that broadcast, and once the room holds
 * the same pollId the helper opens the polls panel. The tests tap option views and compare the
 * on-screen percentages with the answers the stub server stored. The After hook takes the tutor's
 * client out of the room again.
 */
package co.valmera.app

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import com.google.gson.Gson
import android.os.Looper
import java.time.Duration
import co.valmera.app.data.model.hms.PollResult
import co.valmera.app.ui.antmedia.ui.session.rtc.models.MessageAction
import co.valmera.app.ui.antmedia.ui.session.rtc.models.MessageActionData
import co.valmera.app.ui.antmedia.ui.session.rtc.models.MessageActionModel
import co.valmera.app.ui.antmedia.ui.session.rtc.models.toJson
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.models.HMSMessage
import services.AppServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import utils.AppConstants

@RunWith(RobolectricTestRunner::class)
class LivePollTest : AppTest() {

    /**
     * Set only once pollInTheRoom has joined the tutor, so it stays null in any test that stops
     * before that step, which is why tutorLeaves uses a safe call.
     */
    private var tutor: HMSSDK? = null

    @After
    fun tutorLeaves() {
        // Runs after every test, failed ones included, so the tutor's client never stays in the
        // room into the next test.
        tutor?.leave()
    }

    /** A student's room with the tutor's three-option poll just arrived, and the room's polls panel open. */
    private fun pollInTheRoom(): LiveSessionActivity {
        signIn(2)
        grantRoomPermissions()
        val room = launch<LiveSessionActivity>(LiveSessionActivity.createIntent(app, false, "401", false, null, "LIVE", false, 1,
            null, "", true, true, null, false, AppConstants.EntityType.BATCH.value, false))
        waitUntil { AppServices.getInstance().isInRoom() }
        // the tutor makes a poll on the server and tells the room, as the tutor's room does
        val poll = CreatedPollData(question = "2 + 2?", duration = 30,
            optionList = arrayListOf(OptionData("1", ""), OptionData("2", ""), OptionData("3", "")))
        // The poll is created on the server before it is broadcast, so the message carries the
        // server's pollId, the value the wait below compares against.
        val created = Gson().fromJson(post(1, "live-sessions/401/polls", poll), CreatedPollData::class.java)
        // The tutor's message is a CREATE_POLL_COMMON action whose result status is
        // "POLL_CREATED", wrapped as poll metadata and turned into JSON text.
        val message = MessageActionModel(MessageAction.CREATE_POLL_COMMON,
            MessageActionData.PollMetaData(MessageActionData.PollData(created, PollResult("POLL_CREATED")))).toJson()
        tutor = joinRoom(1, "Tara") {
            it.sendBroadcastMessage(message, "NewMessage", object : HMSMessageResultListener {
                override fun onSuccess(hmsMessage: HMSMessage) {}
                override fun onError(error: HMSException) {}
            })
        }
        // The panel is opened only after the room has parsed the broadcast; clicked earlier, it
        // would have no poll to show.
        waitUntil { room.createdPoll?.pollId == created.pollId }
        room.findViewById<View>(R.id.ivPollNotifier).performClick()
        return room
    }

    /**
     * Returns the option views in child order, so index 2 is the third option, the one labelled
     * "C".
     */
    private fun options(room: LiveSessionActivity) =
        room.findViewById<LinearLayout>(R.id.llLiveSessionOptions).let { list -> (0 until list.childCount).map { list.getChildAt(it) as TextView } }

    @Test
    fun studentTapsOptionCAndSeesTheResults() {
        val room = pollInTheRoom()
        assertEquals("2 + 2?", room.findViewById<TextView>(R.id.tvLiveSessionQuestion).text.toString())
        // The rows are labelled with letters by position, not with the option values "1", "2" and
        // "3".
        assertEquals(listOf("A", "B", "C"), options(room).map { it.text.toString() })
        assertTrue(options(room)[2].isShown)
        options(room)[2].performClick()
        // The only answer is this student's, so C gets all of it: 1 of 1 answers gives "C: 100%"
        // and A, with 0 of 1, gives "A: 0%".
        waitUntil { options(room)[2].text.toString() == "C: 100%" }
        assertEquals("A: 0%", options(room)[0].text.toString())
        val answer = server.array("roomPollAnswers")[0].asJsonObject
        assertEquals(2, answer.get("userId").asInt)
        // Tapping the third row sends the third OptionData's value, "3", under the student's user
        // id 2.
        assertEquals("3", answer.get("option").asString)
        // the panel closed and opened again shows the poll again
        room.findViewById<View>(R.id.ivPollNotifier).performClick()
        // The first click closes the panel and this one opens it again.
        room.findViewById<View>(R.id.ivPollNotifier).performClick()
        assertTrue(options(room)[2].isShown)
    }

    @Test
    fun aTapAfterThePollsTimeIsRefused() {
        val room = pollInTheRoom()
        // Advances the main looper 31 seconds, one past the poll's 30-second duration, so the tap
        // below comes after the poll's time is up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        options(room)[0].performClick()
        assertEquals(app.getString(R.string.time_over_poll), ShadowToast.getTextOfLatestToast())
        // The refused tap sends nothing, so the server's answer list stays empty.
        assertEquals(0, server.array("roomPollAnswers").size())
    }
}
