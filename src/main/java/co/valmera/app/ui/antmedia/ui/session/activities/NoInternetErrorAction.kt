/*
 * Callable action that shows the no-internet error string in the activity's network toast.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

class NoInternetErrorAction(private val activity: HMSLiveClassActivity) : () -> Unit {
    override fun invoke() {
        activity.showNetworkToastMessage(activity.getString(R.string.no_internet_error))
    }
}
