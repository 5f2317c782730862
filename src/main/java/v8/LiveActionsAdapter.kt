package v8

/** The list of the live room's actions. Only its listener is used: the room implements it. */
class LiveActionsAdapter {
    /** Implemented by the live room; it declares nothing the room overrides. */
    interface ActionListener
}
