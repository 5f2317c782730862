/*
 * Answers which storage permission rules the running Android release follows, by comparing SDK_INT
 * with the release codes.
 */
package versions

import android.os.Build

object AndroidVersionChecks {
    /** Android 13 replaced the storage read permission with image, video and audio ones. */
    fun usesMediaPermissions() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    /** From Android 10 on, writing shared storage needs no permission. */
    fun isWriteStorageDeprecated() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
