package co.valmera.app.data.model.days

/** A day of a timetable and the parts of its "HH:mm:ss" times. */
class Day {
    companion object {
        /** The hour of a "HH:mm:ss" time; 0 when there is none. */
        @JvmStatic
        fun getHour(time: String?) = time?.split(":")?.getOrNull(0)?.toIntOrNull() ?: 0

        /** The minute of a "HH:mm:ss" time; 0 when there is none. */
        @JvmStatic
        fun getMinute(time: String?) = time?.split(":")?.getOrNull(1)?.toIntOrNull() ?: 0
    }
}
