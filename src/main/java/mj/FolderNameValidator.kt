/*
 * Scans a name code point by code point, so a surrogate pair is judged as one character.
 */
package mj

/** Checks on the names given to folders. */
object FolderNameValidator {
    /** Whether the name holds an emoji (or another symbol outside the basic plane, or a pictograph). */
    @JvmStatic
    fun containsEmoji(name: String?): Boolean {
        name ?: return false
        var i = 0
        while (i < name.length) {
            val codePoint = name.codePointAt(i)
            // Any character outside the basic plane, such as a face emoji, counts. So does any
            // other-symbol character inside it, such as U+2600.
            if (Character.isSupplementaryCodePoint(codePoint) || Character.getType(codePoint) == Character.OTHER_SYMBOL.toInt()) return true
            i += Character.charCount(codePoint)
        }
        return false
    }
}
