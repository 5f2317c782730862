package utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dates and times as the app shows them, and between the server's formats and the screens'. */
object DateUtils2 {
    @JvmStatic
    fun formatDate(millis: Long): String = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(millis))

    @JvmStatic
    fun formatDateTime(millis: Long): String = SimpleDateFormat(getDateTimePattern(), Locale.getDefault()).format(Date(millis))

    /** The pattern formatDateTime writes, "dd MMM yyyy, hh:mm a", to read such a date and time back. */
    @JvmStatic
    fun getDateTimePattern() = "dd MMM yyyy, hh:mm a"

    const val DISPLAY_DATE_FORMAT = "dd MMM yyyy"

    /** A day as the app stores it. */
    const val DATE_FORMAT = "yyyy-MM-dd"

    @JvmStatic
    fun formatDate(date: Date, format: String): String = SimpleDateFormat(format, Locale.US).format(date)

    /** The date in another format; text that does not parse comes back as it is. */
    @JvmStatic
    fun convertDateFormat(date: String?, from: String, to: String): String? = try {
        formatDate(SimpleDateFormat(from, Locale.US).parse(date!!)!!, to)
    } catch (e: Exception) {
        date
    }

    /** A class's "hh:mm a" time as "HH:mm:ss"; text that does not parse comes back as it is. */
    @JvmStatic
    fun convertTime(time: String?): String? = try {
        formatDate(SimpleDateFormat("hh:mm a", Locale.US).parse(time!!)!!, "HH:mm:ss")
    } catch (e: Exception) {
        time
    }

    // ---- free resources ----
    /** An epoch time in milliseconds as a date and time. */
    fun formatEpochTime(millis: Long): String? = formatDateTime(millis)
}
