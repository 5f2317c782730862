/*
 * Formats milliseconds as text in two styles and reads the clock style back. Negatives are clamped
 * to zero, and sub-second remainders are dropped.
 */
package mj

import java.util.Locale

/** Writes the live room's times: the countdowns' time left and the session's clock. */
object TimeFormatter {
    /** Time left as the room's timers show it: "2min 5sec", or "45sec" under a minute. */
    @JvmStatic
    fun formatDuration(millis: Long): String {
        // 125,000 ms is 125 s, giving "2min 5sec"; 999 ms gives "0sec".
        val totalSeconds = millis.coerceAtLeast(0) / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return if (minutes > 0) "${minutes}min ${seconds}sec" else "${seconds}sec"
    }

    /** A length as a clock: "04:05", or "1:02:03" from an hour on. */
    @JvmStatic
    fun formatMillis(millis: Long): String {
        // 3,723,000 ms is 1 h 2 min 3 s, giving "1:02:03"; 245,000 ms gives "04:05".
        val totalSeconds = millis.coerceAtLeast(0) / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        else String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }

    @JvmStatic
    fun formatMillis(millis: Int) = formatMillis(millis.toLong())

    /** A clock as formatMillis writes it, back in milliseconds; 0 when it does not read as one. */
    @JvmStatic
    fun toMillis(clock: String): Long {
        // Any part that isn't a number returns 0 from the whole function, not just for that part.
        val parts = clock.trim().split(":").map { it.toLongOrNull() ?: return 0L }
        // Each part is base 60 over the one before: "1:02:03" folds to 1, 62, 3723, and times 1000
        // gives 3,723,000.
        return parts.fold(0L) { total, part -> total * 60 + part } * 1000
    }
}
