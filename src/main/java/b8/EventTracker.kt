/*
 * Sends named events to Firebase Analytics, using an empty Bundle when no parameters are given.
 */
package b8

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Sends one named event to analytics. */
object EventTracker {
    @JvmStatic
    fun logEvent(context: Context, name: String, params: Bundle?) {
        FirebaseAnalytics.getInstance(context).logEvent(name, params ?: Bundle())
    }
}
