/*
 * Shows an icon toast telling the user the microphone is disabled.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

internal fun HMSLiveClassActivity.micDisabledToastAction() {
    showIconToast(getString(R.string.mic_disabled), R.drawable.ic_new_microphone_toast_off)
}
