// Stand-in for the 100ms live SDK (live.hms.video, not served here): what happened to a peer.
package live.hms.video.sdk.models.enums

enum class HMSPeerUpdate { PEER_JOINED, PEER_LEFT, ROLE_CHANGED, METADATA_CHANGED, NAME_CHANGED }
