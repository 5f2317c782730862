package v8

/** The live room's options panel. Only its listener is used: the room implements it. */
class LiveSessionOptionsFragment {
    /** Implemented by the live room; it declares nothing the room overrides. */
    interface ActionListener
}
