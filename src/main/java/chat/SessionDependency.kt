package chat

/** The live room's chat panel under the name its factory uses. */
typealias SessionDependency = LiveChatFragment
