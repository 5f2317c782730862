/*
 * Forwards to Analytics.logEvent; @JvmStatic lets Java callers call EventLogger.logEvent directly.
 */
package c8

import analytics.Analytics
import android.content.Context

/** Sends the live room's analytics events by name. */
object EventLogger {
    @JvmStatic
    fun logEvent(event: String, params: Map<String, Any?>, context: Context) = Analytics.logEvent(event, params, context)
}
