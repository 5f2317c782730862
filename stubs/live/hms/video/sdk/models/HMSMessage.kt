// Stand-in for the 100ms live SDK (live.hms.video, not served here): a message between peers.
package live.hms.video.sdk.models

import java.util.Date
import live.hms.video.sdk.models.enums.HMSMessageRecipientType
import live.hms.video.sdk.models.role.HMSRole

class HMSMessage(
    val message: String,
    /** The sender's label for what the message carries (chat, metadata, ...). */
    val type: String,
    val recipient: HMSMessageRecipient,
    val serverReceiveTime: Date,
    /** The sender as the receiver sees it. */
    val sender: HMSPeer?
)

class HMSMessageRecipient(
    val recipientPeer: HMSPeer? = null,
    val recipientRoles: List<HMSRole> = emptyList(),
    val recipientType: HMSMessageRecipientType = HMSMessageRecipientType.BROADCAST
)
