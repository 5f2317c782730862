/*
 * Reads the app's version name from the package manager, or empty.
 */
package m9

import co.valmera.app.ValmeraApplication

object VersionInfo {
    fun getVersionName(): String = ValmeraApplication.context.let {
        it.packageManager.getPackageInfo(it.packageName, 0).versionName ?: ""
    }
}
