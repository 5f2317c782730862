/*
 * Refreshes participants, passing the connection start time returned by getConnectionStartTime.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

internal fun HMSLiveClassActivity.participantRefreshAction() {
    refreshParticipants(getConnectionStartTime())
}
