package peer

/** The peer a room update is about, under the name the update handlers read it by. */
typealias PeerUpdate = hms.HmsPeer
