// Stand-in for the 100ms live SDK (live.hms.video, not served here): what happened to a track.
package live.hms.video.sdk.models.enums

enum class HMSTrackUpdate { TRACK_ADDED, TRACK_REMOVED, TRACK_MUTED, TRACK_UNMUTED }
