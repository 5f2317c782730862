package co.valmera.app.ui.antmedia.ui.session.activities

/**
 * Only forwards to initiateSession; the suspend modifier lets callers launch it like the
 * other jobs.
 */
internal suspend fun LiveSessionActivity.InitialiseHmsEndErrorDialogJob() {
    this.initiateSession()
}
