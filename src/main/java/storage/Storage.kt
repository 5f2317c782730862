/*
 * Byte-size formatting and a free-space query on the data partition.
 */
package storage

import android.os.Environment
import android.os.StatFs
import java.util.Locale

/** A size in bytes as people read it: 512 B, 1.5 KB, 20.0 MB, 1.2 GB. */
fun Long.formatFileSize(): String {
    if (this < 1024) return "$this B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    var size = this / 1024.0
    var unit = 0
    // Divides by 1024 until the value is below 1024 or the unit is TB: 5,000,000,000 bytes goes
    // 4882812.5 KB, then 4768.4 MB, then 4.7 GB.
    while (size >= 1024 && unit < units.size - 1) {
        size /= 1024
        unit++
    }
    return String.format(Locale.ROOT, "%.1f %s", size, units[unit])
}

/** The free bytes of the device's data storage. */
fun getSystemAvailableMemory(): Long = StatFs(Environment.getDataDirectory().path).availableBytes
