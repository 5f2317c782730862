package mj

/** Writes the time left on the live room's countdowns. */
object TimeFormatter {
    /** Time left as the room's timers show it: "2min 5sec", or "45sec" under a minute. */
    @JvmStatic
    fun formatDuration(millis: Long): String {
        val totalSeconds = millis.coerceAtLeast(0) / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return if (minutes > 0) "${minutes}min ${seconds}sec" else "${seconds}sec"
    }

    /** A length in milliseconds as a countdown runs it: whole seconds, never below zero. */
    @JvmStatic
    fun formatMillis(millis: Number): Long {
        val value = millis.toLong().coerceAtLeast(0)
        return value - value % 1000
    }
}
