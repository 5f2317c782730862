package h9

/** A screen that shows the app-sharing invitation when the app asks for it. */
interface AppSharingListener
