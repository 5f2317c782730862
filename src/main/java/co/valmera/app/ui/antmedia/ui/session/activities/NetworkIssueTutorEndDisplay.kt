/*
 * Builds the network-issue error text and passes it to showSessionEndError for display.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

internal class NetworkIssueTutorEndDisplay(private val activity: LiveSessionActivity) {

    fun run() {
        val networkIssueMessage = activity.getString(R.string.network_issue_tutor_end_error)
        activity.showSessionEndError(networkIssueMessage)
    }
}
