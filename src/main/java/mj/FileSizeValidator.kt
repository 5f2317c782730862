/*
 * Size bounds are inclusive: 1,024 bytes passes, 1,023 fails, and a missing file reads as length 0
 * and fails.
 */
package mj

import java.io.File

/** A file may be sent when it is at least 1 KB and at most 40 MB. */
object FileSizeValidator {
    private const val MIN_BYTES = 1024L
    private const val MAX_BYTES = 40L * 1024 * 1024

    @JvmStatic
    fun isValidFileSize(file: File) = file.length() in MIN_BYTES..MAX_BYTES
}
