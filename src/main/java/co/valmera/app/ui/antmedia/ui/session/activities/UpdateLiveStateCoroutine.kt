/*
 * Writes the activity's connection start time back through its own setter, with the value
 * unchanged.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

class UpdateLiveStateCoroutine(private val activity: LiveSessionActivity) {

    fun invoke() {
        activity.setConnectionStartTime(activity.getConnectionStartTime())
    }
}
