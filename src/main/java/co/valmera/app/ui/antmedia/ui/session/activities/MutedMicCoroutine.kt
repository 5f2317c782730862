/*
 * Refreshes the player state and may warn that the tutor muted the mic.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import com.google.android.material.snackbar.Snackbar

internal class MutedMicCoroutine(private val activity: HMSLiveClassActivity) {
    suspend operator fun invoke() {
        activity.refreshPlayerState()
        // Needs the tutor muted, that text not already the last message, and snackbar present but
        // hidden; a null snackbar means no warning.
        if(activity.mLiveSessionViewModel.isTutorMicMuted() && (activity.getLastMessage() != activity.getString(R.string.tutor_muted_mic)) && this@MutedMicCoroutine.activity.snackbar?.isShown == false) {
            activity.showSnackbar(this@MutedMicCoroutine.activity.getString(R.string.tutor_muted_mic),
                Snackbar.LENGTH_INDEFINITE, 108)
        }
    }
}
