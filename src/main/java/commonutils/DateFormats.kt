package commonutils

/** Date patterns the live room writes. */
object DateFormats {
    /** A session's name after its entity's: "14 Dec 2026 10:30 AM". */
    const val SESSION_DATE_FORMAT = "dd MMM yyyy hh:mm a"
}
