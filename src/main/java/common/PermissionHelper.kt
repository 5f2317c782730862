/*
 * Requests only the permissions an activity lacks, under one fixed request code, and turns the
 * answer into a granted or denied callback. The companion converts platform permission strings
 * into PermissionRequest2 values.
 */
package common

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import permissions.PermissionRequest2

/**
 * Asks a screen's missing permissions and runs the granted or denied action. Also maps platform
 * permission names to the app's permission requests.
 */
class PermissionHelper(private val activity: Activity) {

    /** Runs onGranted now when every permission is held, else asks for the missing ones. */
    fun checkPermissions(permissions: Array<String>, onGranted: () -> Unit) {
        val missing = permissions.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            onGranted()
        } else {
            // Nothing runs yet; the screen must pass its result to handlePermissionResult.
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
        }
    }

    /** From the screen's onRequestPermissionsResult: runs the granted or the denied action. */
    fun handlePermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
                               onGranted: () -> Unit, onDenied: () -> Unit) {
        // Results for other request codes are ignored, so a screen can forward every result here.
        if (requestCode != REQUEST_CODE) return
        // A cancelled request arrives with empty results and counts as denied, as does any single
        // refusal.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) onGranted() else onDenied()
    }

    companion object {
        private const val REQUEST_CODE = 4301

        /**
         * Strings that PermissionRequest2.of cannot map are dropped.
         */
        fun getPermissionEnumsList(vararg permissions: String): List<PermissionRequest2> =
            permissions.mapNotNull { PermissionRequest2.of(it) }

        fun getPermissionEnums(vararg permissions: String): Array<PermissionRequest2> =
            getPermissionEnumsList(*permissions).toTypedArray()
    }
}
