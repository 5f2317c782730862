package manager

/** The live room's session manager is the app's side of the room: [services.AppServices]. */
typealias LiveSessionManager = services.AppServices
