/*
 * Shows a standard Android toast with the given message and duration.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.widget.Toast

internal suspend fun LiveSessionActivity.GenericToastMessageJob(message: String, length: Int) {
    val activity = this
    with(activity) {
        Toast.makeText(this, message, length).show()
    }
}
