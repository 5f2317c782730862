/*
 * Opens the live room for session 401 as user 1 (tutor) or user 2 (student) and checks what it
 * does against the stub server. Before the room opens, a test changes the server's session, its
 * metadata switches, or the device's blocked-package list and installed packages. It then waits on
 * request counts for named endpoints, the player's media item, dialogs, toasts or participant
 * metadata. In two tests a second SDK client, joined through joinRoom, plays the other person in
 * the room. session() points at the first roomSessions entry, so edits made to it before launch
 * are what the room reads.
 */
package co.valmera.app

import android.content.pm.PackageInfo
import android.widget.TextView
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import services.AppServices
import androidx.media3.ui.PlayerView
import co.valmera.app.data.model.hms.HmsStudentMetaData
import com.google.gson.Gson
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveRoomTest : AppTest() {

    /** The room for session 401, started with the preview's arguments. */
    private fun openRoom(user: Int): LiveSessionActivity {
        signIn(user)
        grantRoomPermissions()
        return launch(LiveSessionActivity.createIntent(app, user == 1, "401", false, null, "preview", null, 11, null, "",
            false, false, 1, false, 3, false))
    }

    /**
     * Returns the server's own JSON object, not a copy, so addProperty and add change what the
     * server later serves and reading it back shows the server's updates.
     */
    private fun session() = server.array("roomSessions")[0].asJsonObject

    @Test
    fun tutorJoinsTheRoomAndStartsTheSession() {
        // Setting the status to "scheduled" first means the later "live" can only come from the
        // start request the tutor's room sends.
        session().addProperty("status", "scheduled")
        openRoom(1)
        waitUntil { requests("live-sessions/401/start") == 1 }
        assertEquals("live", session().get("status").asString)
    }

    @Test
    fun studentJoinsAndWatches() {
        val room = openRoom(2)
        waitUntil { AppServices.getInstance().isInRoom() }
        val player = room.findViewById<PlayerView>(R.id.playerView).player!!
        waitUntil { player.currentMediaItem != null }
        // The student's player has loaded the room's stream address for session 401.
        assertEquals("stream://room-401", player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun aStudentWithABlockedAppIsAskedToUninstallItAndDoesNotJoin() {
        // The blocked list is kept as a JSON array of package names under "packages" in the
        // "blocked_packages" preferences, and commit writes it before the room reads it.
        app.getSharedPreferences("blocked_packages", 0).edit().putString("packages", "[\"com.example.recorder\"]").commit()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.recorder" })
        openRoom(2)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The dialog text is the string resource with the package name appended directly, with
        // nothing between them.
        assertEquals(app.getString(R.string.please_uninstall_following_apps) + "com.example.recorder",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // A student who still has a blocked app never sends the join request.
        assertEquals(0, requests("live-sessions/401/join"))
    }

    @Test
    fun tutorSeesAStudentsHandRaise() {
        openRoom(1)
        waitUntil { AppServices.getInstance().isInRoom() }
        // the student's phone joins the same room with the token the server gives
        val student = joinRoom(2, "Ravi Kumar") {
            it.changeMetadata(Gson().toJson(HmsStudentMetaData("HR_REQ")), object : HMSActionResultListener {
                override fun onSuccess() {}
                override fun onError(error: HMSException) {}
            })
        }
        // The wait ends only when the tutor's participant list shows user 2 with the HR_REQ status
        // that the student set through changeMetadata.
        waitUntil { AppServices.getInstance().getParticipants().any { it.userId == 2 && it.studentMetaData?.handraiseStatus == "HR_REQ" } }
        student.leave()
    }

    @Test
    fun endCallAsksToQuit() {
        val room = openRoom(1)
        room.findViewById<android.view.View>(R.id.ivNewEndCall).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvConfirmTitle) != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.are_you_sure_you_want_to_quit), dialog.findViewById<TextView>(R.id.tvConfirmTitle).text)
        assertEquals(app.getString(R.string.yes_quite), dialog.findViewById<TextView>(R.id.btnConfirmRight).text)
        assertEquals(app.getString(R.string.no_cancel), dialog.findViewById<TextView>(R.id.btnConfirmLeft).text)
    }

    @Test
    fun studentRaisesHand() {
        val room = openRoom(2)
        // The tap waits until the room has sent at least one metadata request, so it lands after
        // the room has asked for the session's switches.
        waitUntil { requests("live-sessions/401/metadata") >= 1 }
        room.findViewById<android.view.View>(R.id.ivHandRaise).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.hand_raise_request_has_been_submitted) }
        waitUntil { server.array("roomHandRaises").size() == 1 }
        // The single stored hand raise carries the HR_REQ state.
        assertEquals("HR_REQ", server.array("roomHandRaises")[0].asJsonObject.get("state").asString)
    }

    @Test
    fun handRaiseDisabledByTutor() {
        // The metadata switches "hr" off, so hand raising is disabled, while chat, mic and camera
        // stay on.
        session().add("metadata", JsonParser.parseString("""{"hr":false,"chat":true,"pc":false,"mic":true,"cam":true,
            "noChats":false,"screenshare":false,"blocked":[]}"""))
        val room = openRoom(2)
        // the room has read the tutor's switch, not only asked for it
        waitUntil { !room.mLiveSessionViewModel.isHandRaiseAllowed() }
        room.findViewById<android.view.View>(R.id.ivHandRaise).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.tutor_has_disabled_the_handraise) }
        // The refused tap adds no hand raise on the server.
        assertEquals(0, server.array("roomHandRaises").size())
    }
}
