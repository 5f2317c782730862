package v8

/** The list of the live room's options. Only its listener is used: the room implements it. */
class LiveOptionsAdapter {
    /** Implemented by the live room; it declares nothing the room overrides. */
    interface Listener
}
