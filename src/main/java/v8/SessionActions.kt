package v8

/** The live room's session actions. Only their listener is used: the room implements it. */
class SessionActions {
    /** Implemented by the live room; it declares nothing the room overrides. */
    interface ActionListener
}
