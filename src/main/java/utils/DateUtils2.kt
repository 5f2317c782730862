/*
 * Formats and parses the app's dates with SimpleDateFormat, creating a new instance on every call.
 * Display formats use the device's locale and zone. Conversions between server and screen patterns
 * use the US locale, so month names parse the same on every device. Server timestamps given with a
 * pattern are read as UTC through utcParser, and ISO 8601 strings through Instant. The parsing
 * helpers return the input, null, false or -1 instead of throwing.
 */
package utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dates and times as the app shows them, and between the server's formats and the screens'. */
object DateUtils2 {
    /**
     * Day only, in the device's locale and zone: in an English locale, 5 Jan 2020 gives "05 Jan
     * 2020".
     */
    @JvmStatic
    fun formatDate(millis: Long): String = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(millis))

    /**
     * Adds the time of day to formatDate(Long), for example "05 Jan 2020, 03:30 PM" in an English
     * locale.
     */
    @JvmStatic
    fun formatDateTime(millis: Long): String = SimpleDateFormat(getDateTimePattern(), Locale.getDefault()).format(Date(millis))

    /** The pattern formatDateTime writes, "dd MMM yyyy, hh:mm a", to read such a date and time back. */
    @JvmStatic
    fun getDateTimePattern() = "dd MMM yyyy, hh:mm a"

    const val DISPLAY_DATE_FORMAT = "dd MMM yyyy"
    // ---- coupons ----
    /** A picked day, as the coupon dates keep it. */
    const val DATE_PATTERN = "dd MMM yyyy"

    /** A course's end date as the course lists show it. */
    const val OUTPUT_DATE_FORMAT = "dd MMM yyyy"

    /** Month and day, "Mar 05". */
    const val DATE_IN_MON_DAY = "MMM dd"

    /** Time of day, "10:30 AM". */
    const val TIME_AM_PM = "hh:mm a"

    /**
     * Always uses the US locale, so month names stay English whatever the device language; the
     * zone is the device's.
     */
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
        // "02:30 PM" parses to 14:30 and is written as "14:30:00".
        formatDate(SimpleDateFormat("hh:mm a", Locale.US).parse(time!!)!!, "HH:mm:ss")
    } catch (e: Exception) {
        time
    }

    // ---- free resources ----
    /** An epoch time in milliseconds as a date and time. */
    fun formatEpochTime(millis: Long): String? = formatDateTime(millis)

    // ---- profiles ----
    /** How a profile's date fields are kept. */
    const val DATE_FORMAT = "yyyy-MM-dd"

    @JvmStatic
    fun formatDate(date: String?, from: String, to: String): String? = convertDateFormat(date, from, to)
    // ---- broadcasts, categories, feedback and notifications ----
    /** A UTC timestamp in the given format as the app shows dates; text that does not parse comes back as it is. */
    @JvmStatic
    fun formatDate(date: String, format: String): String = try {
        // The text is read as UTC but written in the device's zone and locale. For example,
        // "2020-01-05T10:00:00Z" with yyyy-MM-dd'T'HH:mm:ss'Z' at UTC+5:30 gives "05 Jan 2020,
        // 03:30 PM".
        formatDate(utcParser(format).parse(date)!!, getDateTimePattern())
    } catch (e: Exception) {
        date
    }

    /** How long ago a UTC timestamp in the given format was: "just now", "5 minutes ago", ... */
    @JvmStatic
    fun getTimeAgo(date: String?, format: String): String? = try {
        // The one-minute resolution means seconds are never counted. A date that fails to parse
        // comes back unchanged.
        android.text.format.DateUtils.getRelativeTimeSpanString(
            utcParser(format).parse(date!!)!!.time, System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS
        ).toString()
    } catch (e: Exception) {
        date
    }

    private fun utcParser(format: String) = SimpleDateFormat(format, Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }

    // ---- chat window ----
    const val TIME_FORMAT = "hh:mm a"
    const val DATE_FORMAT_1 = "dd MMM yyyy"
    const val DATE_FORMAT_2 = "hh:mm a"

    /** Today as DATE_FORMAT_1. */
    fun getCurrentDate(): String = formatDate(Date(), DATE_FORMAT_1)

    /** Whether date is the day before today, both in format. */
    fun isYesterday(format: String, today: String?, date: String?): Boolean = try {
        val parser = SimpleDateFormat(format, Locale.US)
        // Both strings parse in the device's zone. With a day-only format, the difference is
        // 86,400,000 ms exactly when date is the day before. If format has a time part, a match
        // also needs the same time of day.
        val day = parser.parse(today!!)!!.time - parser.parse(date!!)!!.time
        day == 24L * 60 * 60 * 1000
    } catch (e: Exception) {
        false
    }

    /** A server time (UTC, ISO 8601) in format, in this device's time zone; null when it does not parse. */
    fun formatTime(time: String?, format: String): String? = try {
        // Instant.parse needs a full ISO instant such as "2020-01-05T10:00:00Z"; a null time
        // throws and gives null.
        SimpleDateFormat(format, Locale.getDefault()).format(java.time.Instant.parse(time).toEpochMilli())
    } catch (e: Exception) {
        null
    }

    // ---- live classes ----
    /** Time of day, "10:30 AM", as a class's end time shows. */
    const val TIME_PATTERN = "hh:mm a"

    @JvmStatic
    fun formatTime(millis: Long, format: String): String = SimpleDateFormat(format, Locale.getDefault()).format(Date(millis))

    /** A server time (UTC, ISO 8601) in epoch milliseconds; null when there is none or it does not parse. */
    @JvmStatic
    fun parseDateTime(time: String?): Long? = try {
        java.time.Instant.parse(time).toEpochMilli()
    } catch (e: Exception) {
        null
    }

    /** A server time in epoch milliseconds, read as UTC (ISO 8601) or as local "yyyy-MM-dd HH:mm:ss"; -1 when it does not parse. */
    @JvmStatic
    fun parseToMillis(time: String?, isUtc: Boolean): Long = if (isUtc) parseDateTime(time) ?: -1 else try {
        // The local form is read in the device's zone. A null time becomes "", which fails to
        // parse and gives -1.
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time ?: "")?.time ?: -1
    } catch (e: Exception) {
        -1
    }

    /** How long a class runs when nothing else is said: one hour. */
    @JvmStatic
    fun getDefaultDuration(): Long = 60 * 60 * 1000L

    /** The time a suggestion is asked for: the one picked, or now when none is. */
    @JvmStatic
    fun getSuggestedTime(time: Long?): Long = time ?: System.currentTimeMillis()

    // ---- live room ----
    /** Time of day a chat message was sent, "10:30 AM". */
    const val FORMAT_7 = "hh:mm a"

    /**
     * Same as formatTime(Long, String): the device's locale and zone.
     */
    @JvmStatic
    fun convertTime(millis: Long, format: String): String = formatTime(millis, format)
}
