package utils

/** Null-safe string checks for Java and Kotlin callers. */
object StringUtils {
    @JvmStatic
    fun isNotEmpty(text: String?) = !text.isNullOrEmpty()
}
