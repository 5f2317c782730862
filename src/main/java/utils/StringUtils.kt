/*
 * Null-tolerant checks and joins over strings, plus date formatting handed to DateUtils2. An email
 * is trimmed and checked against Android's address pattern; a percentage must parse as a decimal
 * from 0 to 100 inclusive.
 */
package utils

import co.valmera.app.data.model.base.NameId
import java.util.Date

/** Null-safe string checks for Java and Kotlin callers. */
object StringUtils {
    /**
     * Null and "" both count as empty; whitespace does not.
     */
    @JvmStatic
    fun isNotEmpty(text: String?) = !text.isNullOrEmpty()

    // ---- free resources ----
    /** The items' names joined by commas, as a folder's tags read; none gives "". */
    @JvmStatic
    fun joinNames(items: List<NameId>?) = items?.joinToString(", ") { it.name ?: "" } ?: ""

    // ---- profiles ----
    fun isValidEmail(email: String?) = !email.isNullOrEmpty() && android.util.Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    /** A number from 0 to 100. */
    fun isValidPercentage(value: String?) = value?.trim()?.toDoubleOrNull()?.let { it in 0.0..100.0 } ?: false
    // ---- fee management ----
    @JvmStatic
    fun formatDate(date: Date, format: String) = DateUtils2.formatDate(date, format)
}
