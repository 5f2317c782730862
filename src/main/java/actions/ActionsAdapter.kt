package actions

/** The list of the live room's actions. Only its listener is used: the room implements it. */
class ActionsAdapter {
    /** Implemented by the live room; it declares nothing the room overrides. */
    interface ActionListener
}
