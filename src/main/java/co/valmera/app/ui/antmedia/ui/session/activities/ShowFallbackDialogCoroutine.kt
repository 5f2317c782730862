package co.valmera.app.ui.antmedia.ui.session.activities

// Asks for the fallback alert dialog to be shown
class ShowFallbackDialogCoroutine(private val activity: HMSLiveClassActivity) {
    operator fun invoke() {
        val connectionState = activity.mLiveSessionViewModel.getConnectionState()
        // Without a connection state no alert is posted; postValue lets this run off the main
        // thread.
        if (connectionState != null) {
            connectionState.fallbackAlert?.postValue(true)
        }
    }
}
