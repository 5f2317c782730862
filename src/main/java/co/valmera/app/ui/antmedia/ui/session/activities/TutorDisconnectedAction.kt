/*
 * A callable object, so it can be passed wherever a () -> Unit is expected.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import com.google.android.material.snackbar.Snackbar

/**
 * Tells a student that the tutor lost the connection; the notice stays until the tutor is back.
 */
class TutorDisconnectedAction(private val activity: LiveSessionActivity) : () -> Unit {
    override fun invoke() {
        // Does nothing once the session is closed, so a late disconnect never shows the notice.
        if (activity.isSessionClosed) return
        val message = activity.getString(R.string.tutor_facing_connectivity_issues)
        activity.setTutorStatusMessage(message)
        // LENGTH_INDEFINITE keeps the snackbar up until something else dismisses it.
        activity.showSnackbar(message, Snackbar.LENGTH_INDEFINITE, 108)
    }
}
