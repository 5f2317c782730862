/*
 * Requests the permission again with a rationale, unless a request is already showing.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

class PermissionRetryAction(private val activity: HMSLiveClassActivity, private val permission: String, private val requestCode: Int) {

    //Permission Retry
    val permissionRetry: () -> Unit = {
        if (!activity.isPermissionRequestShown()) {
            // 108 is passed through as given.
            activity.requestPermissionWithRationale(permission, requestCode, 108)
        }
    }
}
