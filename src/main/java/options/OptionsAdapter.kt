package options

/** The list of the live room's options. Only its listener is used: the room implements it. */
class OptionsAdapter {
    /** Implemented by the live room; it declares nothing the room overrides. */
    interface ActionListener
}
