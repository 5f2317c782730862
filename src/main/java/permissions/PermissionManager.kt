/*
 * A request is made with builder() and given its permissions and a listener. ask then checks which
 * permissions are missing, requests only those, and parks the request in pending under
 * REQUEST_CODE. The host activity must forward its permission result to
 * onRequestPermissionsResult. That method takes the parked request out and sorts every one of its
 * permissions.
 */
package permissions

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks for runtime permissions and sorts the answer into granted and denied lists; a denial whose
 * rationale is no longer shown counts as permanent.
 */
class PermissionManager private constructor() {
    fun interface ResultListener {
        fun onResult(
            granted: ArrayList<PermissionRequest2>,
            grantedPermanently: ArrayList<PermissionRequest2>,
            denied: ArrayList<PermissionRequest2>,
            deniedPermanently: ArrayList<PermissionRequest2>
        )
    }

    private var permissions: Array<PermissionRequest2> = emptyArray()
    private var listener: ResultListener? = null

    fun permissions(permissions: Array<PermissionRequest2>) = apply { this.permissions = permissions }

    fun onResult(listener: ResultListener) = apply { this.listener = listener }

    fun ask(activity: Activity) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it.toString()) != PackageManager.PERMISSION_GRANTED
        }
        // With nothing missing, no dialog appears and every permission is reported as granted at
        // once.
        if (missing.isEmpty()) {
            listener?.onResult(ArrayList(permissions.toList()), ArrayList(), ArrayList(), ArrayList())
            return
        }
        // A single code means a single slot, so a second ask before the answer arrives replaces
        // the first request.
        pending[REQUEST_CODE] = this
        ActivityCompat.requestPermissions(activity, missing.map { it.toString() }.toTypedArray(), REQUEST_CODE)
    }

    companion object {
        private const val REQUEST_CODE = 4711
        private val pending = HashMap<Int, PermissionManager>()

        @JvmStatic
        fun builder() = PermissionManager()

        @JvmStatic
        fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            // An unknown code, or an answer that was already handled, is ignored.
            val request = pending.remove(requestCode) ?: return
            val granted = ArrayList<PermissionRequest2>()
            val denied = ArrayList<PermissionRequest2>()
            val deniedPermanently = ArrayList<PermissionRequest2>()
            request.permissions.forEach {
                val index = permissions.indexOf(it.toString())
                // A permission absent from the answer was not asked for because it was already
                // granted, so it counts as granted. For example, with CAMERA already granted and
                // RECORD_AUDIO refused, CAMERA lands in granted and RECORD_AUDIO in denied.
                val ok = if (index < 0) true else grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED
                when {
                    ok -> granted.add(it)
                    // A refusal with no rationale left to show counts as permanent and goes into
                    // both denied lists.
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, it.toString()) -> denied.add(it)
                    else -> { denied.add(it); deniedPermanently.add(it) }
                }
            }
            request.listener?.onResult(granted, ArrayList(), denied, deniedPermanently)
        }
    }
}
