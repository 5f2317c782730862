/*
 * Reports the stored text and code with 108 through reportError, skipping it once the activity's
 * session is closed.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

class RetryConnectAction(private val activity: LiveSessionActivity,
                         private val text: String,
                         private val code: Int): () -> Unit {

    override fun invoke() {
        if (!activity.isSessionClosed) {
            reportError(activity, text, code, 108)
        }
    }

}
