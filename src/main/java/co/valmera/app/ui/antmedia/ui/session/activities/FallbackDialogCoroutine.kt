/*
 * Posts true to the connection state's connected value, doing nothing when either is null.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

class FallbackDialogCoroutine(private val activity: LiveSessionActivity) {

    fun invoke() {
        activity.mLiveSessionViewModel.connectionState()?.let { state ->
            state.connected?.postValue(true)
        }
    }
}
