/*
 * Each status pairs a server value with a localised name and a hex colour; the companion lists the
 * four.
 */
package co.valmera.app.data.model.enquiry

import android.content.Context
import co.valmera.app.R

/** Where an enquiry stands: the value the server keeps, the name shown and its colour. */
class EnquiryStatus(val value: String, val name: String, val colorCode: String) {
    companion object {
        /**
         * Builds a new list on each call, with the names read from the given context.
         */
        @JvmStatic
        fun getEnquiryStatuses(context: Context) = arrayListOf(
            EnquiryStatus("open", context.getString(R.string.enquiry_status_open), "#1E88E5"),
            EnquiryStatus("follow_up", context.getString(R.string.enquiry_status_follow_up), "#FB8C00"),
            EnquiryStatus("converted", context.getString(R.string.enquiry_status_converted), "#43A047"),
            EnquiryStatus("closed", context.getString(R.string.enquiry_status_closed), "#E53935")
        )

        /**
         * Exact match on value, e.g. "follow_up" finds the second entry; a null or unknown value
         * gives null.
         */
        @JvmStatic
        fun valueOfStatusValue(value: String?, context: Context) = getEnquiryStatuses(context).find { it.value == value }
    }
}
