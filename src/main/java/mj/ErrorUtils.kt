/*
 * Sends a throwable to Firebase Crashlytics as a non-fatal event without rethrowing it, so the app
 * carries on.
 */
package mj

import com.google.firebase.crashlytics.FirebaseCrashlytics

/** Reports errors the app recovers from to the crash reporter. */
object ErrorUtils {
    @JvmStatic
    fun logException(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }
}
