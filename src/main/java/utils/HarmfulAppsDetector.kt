/*
 * Checks a list of package names against what the package manager reports as installed, off the
 * main thread, and hands the installed ones to a callback.
 */
package utils

import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Finds which of the blocked apps (screen recorders and the like) are installed on the device. */
class HarmfulAppsDetector(private val context: Context) {

    interface Callback {
        fun onDetected(harmfulPackageNames: List<String>)
    }

    suspend fun detect(blockedPackages: List<String>, callback: Callback) {
        val installed = withContext(Dispatchers.IO) {
            blockedPackages.filter { isInstalled(it) }
        }
        // Runs on the caller's dispatcher after the IO work finishes; an empty list means none was
        // found.
        callback.onDetected(installed)
    }

    private fun isInstalled(packageName: String) = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
