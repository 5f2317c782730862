package co.valmera.app.ui.antmedia.ui.session.activities

/**
 * Only forwards to onHmsEndErrorConfirmed; the suspend modifier lets callers launch it like the
 * other jobs.
 */
internal suspend fun LiveSessionActivity.InitialiseHmsEndErrorDialogJob() {
    this.onHmsEndErrorConfirmed()
}
