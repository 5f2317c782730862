package mj

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import utils.HarmfulAppsDetector

/**
 * Tells a listener which of the blocked apps (screen recorders and the like, saved by the server's
 * list in the "blocked_packages" prefs) are installed on the device.
 */
class BlockedPackagesChecker(private val context: Context) {

    fun interface Listener {
        fun onBlockedPackagesFetched(harmfulPackageNames: List<String>)
    }

    suspend fun check(listener: Listener) {
        HarmfulAppsDetector(context).detect(savedPackages(), object : HarmfulAppsDetector.Callback {
            override fun onDetected(harmfulPackageNames: List<String>) = listener.onBlockedPackagesFetched(harmfulPackageNames)
        })
    }

    private fun savedPackages(): List<String> {
        val json = context.getSharedPreferences("blocked_packages", Context.MODE_PRIVATE).getString("packages", null)
            ?: return emptyList()
        return try {
            Gson().fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type).orEmpty()
        } catch (e: Exception) {
            emptyList()
        }
    }
}
