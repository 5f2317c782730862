/*
 * Writes recovered errors to logcat at warning level with the exception's stack trace.
 */
package mj

import android.util.Log

/** Logs errors the app recovers from. */
object ErrorLogger {
    @JvmStatic
    fun w(e: Exception) {
        Log.w("ErrorLogger", e.message, e)
    }
}
