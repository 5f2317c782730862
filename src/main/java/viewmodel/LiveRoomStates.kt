/*
 * Small holders for the live room model's state: media switches, the connection's LiveData and
 * flags, server errors, room messages, media routing, chat rules, the session's course and the
 * signed-in user. Most are plain mutable fields with no logic of their own. ConnectionStatus can
 * also check the device's network directly, and VideoSinkHolder attaches a renderer to a track or
 * detaches it.
 */
package viewmodel

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.MutableLiveData
import co.valmera.app.ui.antmedia.ui.session.rtc.models.MessageActionModel
import live.hms.video.media.tracks.HMSVideoTrack
import org.webrtc.VideoSink

/** Whether a side's microphone and camera are on. */
class MediaState(var mic: Boolean = true, var cam: Boolean = true)

/**
 * What the room knows of its connection: the device's network and internet as last reported,
 * whether the room is connected, and whether reports are paused (while reconnecting).
 */
class ConnectionStatus {
    /**
     * These four hold no value until something posts one, so an observer sees nothing before the
     * first report. isStableLiveData starts at true.
     */
    val connected = MutableLiveData<Boolean>()
    val connectionState = MutableLiveData<Boolean>()
    val networkAvailable = MutableLiveData<Boolean>()
    val internetAvailable = MutableLiveData<Boolean>()
    val isStableLiveData = MutableLiveData(true)
    /** True asks for the fallback (internet not working) dialog. */
    val fallbackAlert = MutableLiveData<Boolean>()
    /**
     * Plain flags for reads that need an answer at once. They are separate from the LiveData above
     * and change only when set directly.
     */
    var isConnected = false
    var isStable = true
    var useStableFlag = false
    var isInternetPaused = false
    var isNetworkPaused = false

    /** Whether the device has a network that reaches the internet right now. */
    fun isConnectedTo(context: Context): Boolean {
        // A missing service or no active network both give false, without throwing.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        // INTERNET means the network claims to reach the internet, not that the platform has
        // validated it, so a network behind a captive portal still passes.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}

/** A failed server step: 0 join, 1 start, 2 end. */
class SessionError(val code: Int, val message: String?)

/** A message another side of the room sent. */
class SessionMessage(val model: MessageActionModel)

/** How the connection should route its media: [type] names the policy, [payload] its detail. */
class IceState(val type: String, val payload: String?)

/** The two switches of the room's settings panel. */
class SettingsConfig(var primaryToggle: Boolean = true, var secondaryToggle: Boolean = false) {
    fun isPrimaryToggleOn() = primaryToggle
    fun isSecondaryToggleOn() = secondaryToggle
}

/** The room's chat rules: [pc] private chat (to the tutor only). */
class ChatSettings(var pc: Boolean? = false, var chat: Boolean = true)

/** A video track shown on a renderer. */
class VideoSinkHolder(val track: HMSVideoTrack) {
    /**
     * detach must be given the same renderer that attach was given, since a sink is removed by
     * identity.
     */
    fun attach(renderer: VideoSink) = track.addSink(renderer)
    fun detach(renderer: VideoSink) = track.removeSink(renderer)
}

/** The course a live class belongs to, as the end screen and the course timer show it. */
class LiveCourse(
    val id: Int = -1,
    val name: String? = null,
    val description: String? = null,
    val imageUrl: String? = null,
    val isTimerEnabled: Boolean = false,
    val isTimerHidden: Boolean = false
)

/** The course of the session, wrapped the way the room reads it. */
class LiveCourseDetails(val details: LiveCourse?)

/** The answer to the course of a session: data.course. */
class SessionCourseResponse(val data: Data) {
    /**
     * Mirrors the JSON's data.course. The live room model also builds one itself around a course
     * it has parsed.
     */
    class Data(val course: LiveCourse?)
}

/** A request to open a course's details: [metaData] holds its id. */
class CourseDetailsEvent(val metaData: LiveCourse?)

/** The signed-in user as the room's analytics name it: [tutorId] is -1 for a student. */
class CurrentUser(val userId: Int, val isTutor: Boolean) {
    /**
     * A tutor with user id 42 gives 42, and a student gives -1 whatever the id.
     */
    fun tutorId() = if (isTutor) userId else -1
}
