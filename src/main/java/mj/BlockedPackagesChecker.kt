/*
 * Adapts the detector's callback to the caller's Listener: check runs the detector over the given
 * package names and forwards the installed ones unchanged.
 */
package mj

import android.content.Context
import utils.HarmfulAppsDetector

/** The live room's blocked-app check: tells its listener which of the blocked apps are installed. */
class BlockedPackagesChecker(private val context: Context) {

    interface Listener {
        fun onBlockedPackagesFetched(harmfulPackageNames: List<String>)
    }

    /**
     * Returns whatever detect returns; the listener is called from the detector's callback, on
     * whatever thread that uses.
     */
    suspend fun check(blockedPackages: List<String>, listener: Listener) =
        HarmfulAppsDetector(context).detect(blockedPackages, object : HarmfulAppsDetector.Callback {
            override fun onDetected(harmfulPackageNames: List<String>) = listener.onBlockedPackagesFetched(harmfulPackageNames)
        })
}
