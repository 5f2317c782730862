/*
 * Shows a toast with the mic-disabled string and the microphone-off icon.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

internal class MicDisabledToast(private val activity: LiveSessionActivity) {

    fun run() {
        val toastMessage = activity.getString(R.string.mic_disabled)
        activity.showToast(toastMessage, R.drawable.ic_new_microphone_toast_off)
    }
}
