package t8

/** The live room's shared session service under the name its provider uses. */
typealias SecondarySession = services.AppServices
