package controls

/** The live room's session controls. Only their listener is used: the room implements it. */
class SessionControls {
    /** Implemented by the live room; it declares nothing the room overrides. */
    interface ActionListener
}
