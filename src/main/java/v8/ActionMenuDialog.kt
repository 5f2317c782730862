package v8

/** The live room's action menu. Only its listener is used: the room implements it. */
class ActionMenuDialog {
    /** Implemented by the live room; it declares nothing the room overrides. */
    interface ActionListener
}
