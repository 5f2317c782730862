// Stand-in for the 100ms live SDK (live.hms.video, not served here): who a message is for.
package live.hms.video.sdk.models.enums

enum class HMSMessageRecipientType { BROADCAST, PEER, ROLES }
