// Stand-in for the 100ms live SDK (live.hms.video, not served here): a role in the room and what
// its peers may publish ("audio", "video", "screen").
package live.hms.video.sdk.models.role

data class HMSRole(val name: String, val publishAllowed: List<String>) {
    fun canPublish(kind: String) = kind in publishAllowed
}
