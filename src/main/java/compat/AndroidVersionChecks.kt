/*
 * Static checks on the device's API level, callable from Java; isBelowScopedStorage is true before
 * Android 10.
 */
package compat

import android.os.Build

/** The Android versions that change which permissions the app asks for. */
object AndroidVersionChecks {
    /** Android 10 and later keep each app to its own files (scoped storage). */
    @JvmStatic
    fun shouldUseScopedStorage() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    @JvmStatic
    fun isBelowScopedStorage() = !shouldUseScopedStorage()
}
