package co.valmera.app.ui.antmedia.ui.session.activities

/**
 * Reports the error with code 108 unless the session is closed.
 */


class RetryStartAction(private val activity: LiveSessionActivity,
                       private val text: String,
                       private val code: Int): () -> Unit {
    override fun invoke() {
        // Once the session is closed, nothing is reported, so late retries stay silent.
        if (!activity.isSessionClosed) {
            reportError(activity, text, code, 108)
        }
    }
}
