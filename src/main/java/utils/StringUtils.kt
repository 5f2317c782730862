package utils

/** Null-safe string checks for Java and Kotlin callers. */
object StringUtils {
    @JvmStatic
    fun isNotEmpty(text: String?) = !text.isNullOrEmpty()

    // ---- profiles ----
    fun isValidEmail(email: String?) = !email.isNullOrEmpty() && android.util.Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    /** A number from 0 to 100. */
    fun isValidPercentage(value: String?) = value?.trim()?.toDoubleOrNull()?.let { it in 0.0..100.0 } ?: false
}
