/*
 * Thin wrappers over android.util.Log that turn a null message into an empty one.
 */
package mj

import android.util.Log

object Logger {
    @JvmStatic
    fun log(tag: String?, message: String?) {
        Log.d(tag, message ?: "")
    }

    @JvmStatic
    fun e(tag: String?, message: String?) {
        Log.e(tag, message ?: "")
    }

    /**
     * Logs only the throwable, at warning level, under the fixed tag "Logger".
     */
    @JvmStatic
    fun w(throwable: Throwable?) {
        Log.w("Logger", throwable)
    }

    // ---- live room ----
    @JvmStatic
    fun d(tag: String?, message: String?) {
        // Same as log: debug level.
        Log.d(tag, message ?: "")
    }

    // ---- live classes ----
    @JvmStatic
    fun logException(throwable: Throwable?) {
        Log.e("Logger", throwable?.message ?: "", throwable)
    }
}
