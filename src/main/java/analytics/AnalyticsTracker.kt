/*
 * An instance sends click and trigger events for one live session until stopTracking. It adds
 * fixed parameters (session id, tab, stream flags and the cached user id) to what the caller
 * passes. The companion writes the room's mic, camera, chat and user id into LiveSessionCache and
 * sends state events. It sends only between register and the clearing of the registered view
 * model, because sendState needs the context register stores. The set...State methods and
 * setMediaToggled only change the cache; the track... and set...Enabled methods also send an
 * event.
 */
package analytics

import android.content.Context
import cache.LiveSessionCache
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.ui.base.BaseViewModel
import com.google.gson.JsonObject
import java.io.Closeable

/**
 * The live room's analytics for one started session: what the user taps (ClickSource) and what
 * starts by itself (TriggerType), each sent with the session's tab, id and stream kind. The
 * companion keeps the room's media and chat state and sends its changes.
 */
class AnalyticsTracker(
    context: Context,
    private val selectedTab: String,
    private val sessionId: String,
    private val isZeroLag: Boolean,
    private val hasPlaybackUrl: Boolean
) {
    enum class ClickSource { CHAT, QUALITY, HANDRAISE, POLL, SHARE, FULLSCREEN }

    enum class TriggerType { HANDRAISE, MANUAL_CLICK, TIMES_UP }

    // The session's view model keeps the tracker, so it holds the application, not the screen.
    private val appContext: Context = context.applicationContext
    private var isTracking = true

    /**
     * Example: log(CHAT, mapOf("x" to 1)) sends live_class_click with click_source "CHAT", x "1"
     * and the fixed session keys.
     */
    fun log(source: ClickSource, data: Map<String, Any?>?) = send("live_class_click", "click_source", source.name, data)

    fun logEvent(trigger: TriggerType, data: Map<String, Any?>?) = send("live_class_trigger", "trigger_type", trigger.name, data)

    /**
     * Another name for log.
     */
    fun track(source: ClickSource, data: Map<String, Any?>?) = log(source, data)

    /** Sends nothing more for this session. */
    fun stopTracking() {
        // Once stopped, an instance stays stopped; no method sets the flag back.
        isTracking = false
    }

    private fun send(event: String, key: String, value: String, data: Map<String, Any?>?) {
        if (!isTracking) return
        val params = HashMap<String, Any?>()
        // The caller's data goes in first, so a key with the same name as one of the fixed keys
        // below is overwritten.
        data?.let { params.putAll(it) }
        params[key] = value
        params["session_id"] = sessionId
        params["selected_tab"] = selectedTab
        params["is_zero_lag"] = isZeroLag
        params["has_playback_url"] = hasPlaybackUrl
        params["user_id"] = LiveSessionCache.userId
        Analytics.logEvent(event, params, appContext)
    }

    companion object {
        /**
         * Set only by register and cleared with the registered model. While it is null, sendState
         * drops every event.
         */
        private var stateContext: Context? = null
        /**
         * The last model registered. It decides whether a closing model may clear the shared
         * state.
         */
        private var registered: BaseViewModel? = null

        /** The parameters of a course event: its type, whether it is mandatory, quantity, id and price. */
        fun buildEventParams(type: Int?, mandatory: String?, isQuantity: String?, courseId: String?, coursePrice: String?) =
            JsonObject().apply {
                // Gson stores a null argument as JSON null, so every key is present.
                addProperty("type", type)
                addProperty("mandatory", mandatory)
                addProperty("isQuantity", isQuantity)
                addProperty("courseId", courseId)
                addProperty("coursePrice", coursePrice)
            }

        // ---- live room ----
        /** Sends the room's state changes while the session's view model lives, and forgets the state with it. */
        @JvmStatic
        fun register(viewModel: BaseViewModel) {
            registered = viewModel
            stateContext = viewModel.application
            // addCloseable closes this when the view model is cleared, so the shared state lives
            // as long as the session's model.
            viewModel.addCloseable(Closeable {
                // A room opened since has registered its own model: its state stays.
                if (registered === viewModel) {
                    LiveSessionCache.clear()
                    stateContext = null
                    registered = null
                }
            })
        }

        @JvmStatic
        fun setUserId(userId: Int?) {
            LiveSessionCache.userId = userId
        }

        @JvmStatic
        fun isChatEnabled() = LiveSessionCache.chatEnabled

        @JvmStatic
        fun isChatDisabled() = !isChatEnabled()

        /** The user turned the mic on or off. */
        @JvmStatic
        fun setMicEnabled(enabled: Boolean) {
            LiveSessionCache.micEnabled = enabled
            sendState("live_class_mic", mapOf("enabled" to enabled))
        }

        /** The user turned the camera on or off. */
        @JvmStatic
        fun setCamEnabled(enabled: Boolean) {
            LiveSessionCache.camEnabled = enabled
            sendState("live_class_camera", mapOf("enabled" to enabled))
        }

        /** The mic's state changed without the user (the screen went to the background). */
        @JvmStatic
        fun setMicState(enabled: Boolean) {
            // Updates the cache only; no event is sent.
            LiveSessionCache.micEnabled = enabled
        }

        /** The camera's state changed without the user (the screen went to the background). */
        @JvmStatic
        fun setCamState(enabled: Boolean) {
            LiveSessionCache.camEnabled = enabled
        }

        @JvmStatic
        fun isMediaToggled() = LiveSessionCache.mediaToggled

        @JvmStatic
        fun setMediaToggled(toggled: Boolean) {
            // Only stored here; nothing in this class reads it but isMediaToggled.
            LiveSessionCache.mediaToggled = toggled
        }

        /** The tutor's media and chat as the tutor joins. */
        @JvmStatic
        fun trackMediaState(micMuted: Boolean, camOff: Boolean, chatDisabled: Boolean, liveEnabled: Boolean?, isHost: Boolean?) {
            LiveSessionCache.micEnabled = !micMuted
            LiveSessionCache.camEnabled = !camOff
            // The incoming flag means disabled, so it is inverted before caching. trackMetaData
            // instead receives chatEnabled and stores it as is.
            LiveSessionCache.chatEnabled = !chatDisabled
            sendState(
                "live_class_media_state",
                mapOf("mic_muted" to micMuted, "cam_off" to camOff, "chat_disabled" to chatDisabled, "live_enabled" to liveEnabled, "is_host" to isHost)
            )
        }

        /** The tutor's media, chat and hand raise as the tutor sends them to the room. */
        @JvmStatic
        fun trackMetaData(micMuted: Boolean, camOff: Boolean, chatEnabled: Boolean, liveFeatureEnabled: Boolean?, handRaisedWithTutor: Boolean?) {
            LiveSessionCache.micEnabled = !micMuted
            LiveSessionCache.camEnabled = !camOff
            LiveSessionCache.chatEnabled = chatEnabled
            sendState(
                "live_class_metadata",
                mapOf("mic_muted" to micMuted, "cam_off" to camOff, "chat_enabled" to chatEnabled, "live_feature_enabled" to liveFeatureEnabled, "hand_raised_with_tutor" to handRaisedWithTutor)
            )
        }

        /** A student's answer to a live poll. */
        @JvmStatic
        fun trackPoll(submitData: SubmitPollData, option: OptionData) {
            // The session id comes from the poll data, not from any tracker.
            sendState(
                "live_class_poll_submit",
                mapOf("poll_id" to submitData.pollId, "session_id" to submitData.sessionId, "room_id" to submitData.roomId, "option_index" to option.index, "option_text" to option.text)
            )
        }

        private fun sendState(event: String, params: Map<String, Any?>) {
            val context = stateContext ?: return
            // The user id is added last, so it replaces any user_id already in params.
            Analytics.logEvent(event, params + ("user_id" to LiveSessionCache.userId), context)
        }
    }
}
