/*
 * Day pairs an id with a short name; the companion builds ordered weeks and splits time strings,
 * returning 0 for a missing part.
 */
package co.valmera.app.data.model.days

/**
 * A day of the week, as batch timings and AppConstants.WeekDay number it (0 Sunday to 6
 * Saturday), and the parts of a timetable's "HH:mm:ss" times.
 */
class Day(val id: Int = 0, val name: String = "") {
    companion object {
        private val NAMES = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

        /** The seven days from Monday; with sundayLast false, Sunday comes first. */
        @JvmStatic
        fun getDaysList(sundayLast: Boolean): ArrayList<Day> {
            // Index i becomes id (i+1)%7: Mon is 1 through Sat 6, and Sun wraps to 0.
            val days = ArrayList(NAMES.mapIndexed { i, name -> Day((i + 1) % 7, name) })
            // Moves Sunday from the end to the front, giving Sun, Mon, …, Sat.
            if (!sundayLast) days.add(0, days.removeAt(days.size - 1))
            return days
        }

        /** The hour of a "HH:mm:ss" time; 0 when there is none. */
        @JvmStatic
        fun getHour(time: String?) = time?.split(":")?.getOrNull(0)?.toIntOrNull() ?: 0

        /** The minute of a "HH:mm:ss" time; 0 when there is none. */
        @JvmStatic
        fun getMinute(time: String?) = time?.split(":")?.getOrNull(1)?.toIntOrNull() ?: 0
    }
}
