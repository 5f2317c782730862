/*
 * Timber calls log for each message, and this forwards it to Log.println at the same priority.
 */
package iw

import android.util.Log
import timber.log.Timber

/** The app's log tree: what Timber is given goes to Logcat, under its tag. */
class LogTree : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // A null tag becomes "LogTree", and a throwable's stack trace is appended after a newline.
        Log.println(priority, tag ?: "LogTree", if (t != null) message + "\n" + Log.getStackTraceString(t) else message)
    }
}
