package callbacks

/** The live room's action callbacks. Only their listener is used: the room implements it. */
class ActionCallbacks {
    /** Implemented by the live room; it declares nothing the room overrides. */
    interface ActionListener
}
