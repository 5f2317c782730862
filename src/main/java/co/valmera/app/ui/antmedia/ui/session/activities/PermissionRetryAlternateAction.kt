/*
 * Does the same retry as PermissionRetryAction, for the alternate permission and request code.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

class PermissionRetryAlternateAction(private val activity: HMSLiveClassActivity, private val permissionAlt: String, private val requestCodeAlt: Int) {

    /** Retry the permission request. */
    val permissionRetryAlt: () -> Unit = {
        if (!activity.isPermissionRequestShown()) {
            // Skipped while a permission request is already on screen.
            activity.requestPermissionWithRationale(permissionAlt, requestCodeAlt, 108)
        }
    }
}
