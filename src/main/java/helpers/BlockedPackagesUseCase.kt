/*
 * Looks up each blocked package in the package manager off the main thread and reports the
 * installed ones through OnPackagesResult, in first-seen order.
 */
package helpers

import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Finds which of the blocked apps are installed, with the names the user knows them by. */
class BlockedPackagesUseCase(private val context: Context) {

    interface OnPackagesResult {
        /**
         * pkgs: each installed blocked app as (its label, its package name); outPkg: one list, the
         * package names of those apps.
         */
        fun onPackagesFetched(pkgs: Array<out Pair<String, String>>, outPkg: Array<out ArrayList<String>>)
    }

    suspend fun getPackages(blockedPackages: List<String>, result: OnPackagesResult) {
        val installed = withContext(Dispatchers.IO) {
            // Duplicates are removed first. A package that isn't installed makes label catch
            // NameNotFoundException and return null, so it is dropped. For example, [a, b, a] with
            // only a installed gives pkgs [(a's label, a)] and outPkg [[a]].
            blockedPackages.distinct().mapNotNull { packageName -> label(packageName)?.let { it to packageName } }
        }
        result.onPackagesFetched(installed.toTypedArray(), arrayOf(ArrayList(installed.map { it.second })))
    }

    private fun label(packageName: String): String? = try {
        val info = context.packageManager.getApplicationInfo(packageName, 0)
        context.packageManager.getApplicationLabel(info).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
