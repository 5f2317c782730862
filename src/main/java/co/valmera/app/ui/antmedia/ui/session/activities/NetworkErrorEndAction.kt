package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

/**
 * Shows the network issue error for the tutor and releases the live player.
 */



class NetworkErrorEndAction(private val activity: LiveSessionActivity): () ->Unit {

    override fun invoke() {
        val endSessionErrorText = activity.getString(R.string.network_issue_tutor_end_error)
        // The error is shown before the player is released.
        showEndError(activity, endSessionErrorText)

        activity.liveExoPlayer.release()
    }

}

/**
 * Shows the error that ends the session, then leaves it.
 */
fun showEndError(activity: LiveSessionActivity, message: String) {
    activity.showSessionEndError(message)
}
