/*
 * Sets the activity's status text to the starting-soon message; run is a plain call that does not
 * suspend.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

internal class SessionStartingSoonCoroutine(
    private val activity: HMSLiveClassActivity
) {


    fun run() {
        activity.setStatusText(activity.getString(R.string.your_live_session_is_starting_soon)
        )
    }
}
