package utils

import co.valmera.app.data.model.base.NameId

/** Null-safe string checks for Java and Kotlin callers. */
object StringUtils {
    @JvmStatic
    fun isNotEmpty(text: String?) = !text.isNullOrEmpty()

    // ---- free resources ----
    /** The items' names joined by commas, as a folder's tags read; none gives "". */
    @JvmStatic
    fun joinNames(items: List<NameId>?) = items?.joinToString(", ") { it.name ?: "" } ?: ""
}
