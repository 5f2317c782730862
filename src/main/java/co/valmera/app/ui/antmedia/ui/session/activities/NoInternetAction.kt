/*
 * Shows the no-internet error message through the activity's error display when invoked.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

internal class NoInternetAction(private val activity: LiveSessionActivity) : () -> Unit {
    override fun invoke() {
        activity.showErrorMessage(activity.getString(R.string.no_internet_error))
    }
}
