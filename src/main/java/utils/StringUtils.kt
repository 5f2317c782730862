package utils

import java.util.Date

/** Null-safe string checks for Java and Kotlin callers. */
object StringUtils {
    @JvmStatic
    fun isNotEmpty(text: String?) = !text.isNullOrEmpty()

    // ---- fee management ----
    @JvmStatic
    fun formatDate(date: Date, format: String) = DateUtils2.formatDate(date, format)
}
