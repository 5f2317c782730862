/*
 * Turns server date strings into calendars or other formats, building a fresh US-locale parser on
 * every call. A pattern ending in a quoted Z is read as UTC.
 */
package utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Dates between the server's UTC strings, calendars and the formats the screens show. */
class DateUtils {
    companion object {
        /** A day as the lists show it: "05 Jan 2020". */
        const val FORMAT_SHORT = "dd MMM yyyy"

        private fun parser(format: String) = SimpleDateFormat(format, Locale.US).apply {
            // Only a pattern ending in a literal 'Z' is read as UTC; any other pattern uses the
            // device's zone.
            if (format.endsWith("'Z'")) timeZone = TimeZone.getTimeZone("UTC")
        }

        /** The date in a calendar; text that does not parse gives now. */
        fun parseCalendar(date: String?, format: String): Calendar = Calendar.getInstance().apply {
            try {
                // A null date or a failed parse throws here, and the catch leaves the calendar at
                // the current time.
                time = parser(format).parse(date!!)!!
            } catch (e: Exception) {
            }
        }

        fun formatMillis(millis: Long, format: String): String = parser(format).format(Date(millis))

        /** The date in another format; text that does not parse comes back as it is. */
        fun convertDateFormat(date: String?, from: String, to: String): String? = try {
            // The source is read as UTC when from ends in 'Z', but the result is written in the
            // device's zone.
            DateUtils2.formatDate(parser(from).parse(date!!)!!, to)
        } catch (e: Exception) {
            date
        }
    }
}
