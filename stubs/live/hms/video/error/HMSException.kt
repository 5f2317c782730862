// Stand-in for the 100ms live SDK (live.hms.video, not served here): an error the SDK reports.
package live.hms.video.error

class HMSException(
    val code: Int,
    override val message: String,
    val description: String,
    val action: String,
    /** True when the peer is no longer in the room because of it. */
    val isTerminal: Boolean = false
) : Exception(message)
