/*
 * Refreshes the player state, then shows an indefinite muted-mic snackbar if the tutor's mic is
 * muted. It is skipped when that message was the last one shown, or when no snackbar exists yet,
 * because null is not equal to false.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import com.google.android.material.snackbar.Snackbar

internal fun mutedMicSnackbarCoroutine(activity: LiveSessionActivity) {
    activity.refreshPlayerState()
    if (activity.mLiveSessionViewModel.isTutorMicMuted() && activity.getLastMessage() != activity.getString(R.string.tutor_muted_mic)) {
        if (activity.snackbar?.isShown == false) {
            val text = activity.getString(R.string.tutor_muted_mic)
            activity.showSnackbar(text, Snackbar.LENGTH_INDEFINITE, 108)
        }
    }
}
