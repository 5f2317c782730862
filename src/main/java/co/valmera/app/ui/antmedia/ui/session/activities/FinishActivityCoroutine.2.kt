/*
 * Hides the overlay view when the binding has one, then finishes the session through the activity.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View

class FinishActivityCoroutine(private val activity: LiveSessionActivity) {

    fun invoke() {
        activity.getLayoutBinding()?.overlayView?.let { view ->
            view.visibility = View.GONE
        }
        activity.finishSession()
    }
}
