/*
 * One handler on the main looper runs delayed actions; the lifecycle check happens when the action
 * fires, not when it is posted.
 */
package mj

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/** Runs work on the main thread after a delay, skipping it once the screen that asked is destroyed. */
object MainThreadHandler {
    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun runDelayed(owner: LifecycleOwner, delayMillis: Long, action: () -> Unit = {}) {
        handler.postDelayed({
            // DESTROYED ranks below CREATED, so an action due after the owner is destroyed is
            // skipped.
            if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) action()
        }, delayMillis)
    }
}
