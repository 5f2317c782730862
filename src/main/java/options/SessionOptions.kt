package options

/** The live room's session options. Only their listener is used: the room implements it. */
class SessionOptions {
    /** Implemented by the live room; it declares nothing the room overrides. */
    interface ActionListener
}
