/*
 * The three peer changes: joining, leaving, and a change of role.
 */
package peer

/** What happened to a peer of the live room. */
enum class PeerUpdateType {
    PEER_JOINED,
    PEER_LEFT,
    ROLE_CHANGED
}
