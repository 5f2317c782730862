// Stand-in for the 100ms live SDK (live.hms.video, not served here): how a peer joins: its name,
// the room's auth token (a JWT whose claims name room_id, role and user_id, as the server issues
// it) and its first metadata.
package live.hms.video.sdk.models

data class HMSConfig(
    val userName: String,
    val authtoken: String,
    val metadata: String = ""
)
