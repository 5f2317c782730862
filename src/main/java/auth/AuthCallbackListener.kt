package auth

/** Hears the end of a sign-in made through another app. */
interface AuthCallbackListener
