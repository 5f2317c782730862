/*
 * One shared instance formats money amounts, shares coupon text and links through send intents,
 * and maps server type names and numbers. Amounts are parsed with BigDecimal, so values keep exact
 * decimal digits. The share methods build a plain-text ACTION_SEND and start it from the given
 * activity.
 */
package utils

import android.app.Activity
import android.content.Intent
import java.math.BigDecimal
import java.math.RoundingMode

/** Formats money amounts for display. */
class ShareHelper private constructor() {

    companion object {
        /**
         * lazy builds the single instance on first use and is synchronized by default.
         */
        private val shared by lazy { ShareHelper() }

        @JvmStatic
        fun getInstance() = shared

        // ---- course store ----
        /** The factory the store screens reach the helper through. */
        @JvmStatic
        val shareHelperFactory get() = this
    }

    /** A batch's type: taught offline in the institute. */
    enum class ShareType(val value: Int) { OFFLINE(1) }

    /**
     * "118.0" gives "118" and "18.5" gives "18.50"; with decimals the amount keeps exactly that
     * many places ("118.0", 2 gives "118.00"). Text that is not a number is shown as it is.
     */
    @JvmOverloads
    fun formatAmount(amount: String?, decimals: Int = -1): String {
        // Non-numeric text such as "free" returns as given, and null returns "".
        val value = amount?.toBigDecimalOrNull() ?: return amount.orEmpty()
        if (decimals >= 0) return value.setScale(decimals, RoundingMode.HALF_UP).toPlainString()
        val rounded = value.setScale(2, RoundingMode.HALF_UP)
        // With no decimals given, rounds to cents first. "18.499" becomes 18.50, which strips to
        // 18.5 with scale 1, so it gives "18.50". "118.004" becomes 118.00, which strips to scale
        // 0, so it gives "118".
        return if (rounded.stripTrailingZeros().scale() <= 0) rounded.setScale(0).toPlainString()
        else rounded.toPlainString()
    }

    /** The amount with the rupee sign: "18.0" gives "₹18". */
    fun formatCurrency(amount: String?) = "\u20B9" + formatAmount(amount)

    // ---- coupons ----
    /**
     * Shares a coupon: its name and code, then the text. With generic share (1) through the
     * system's share sheet, otherwise to WhatsApp (the share sheet when it is not installed).
     */
    fun share(activity: Activity, content: String, name: String?, code: String?, isGenericShare: Int) {
        // A null name or code is dropped. Both give "name : code" and one alone gives just that
        // value, followed by a newline and the content.
        val text = listOfNotNull(name, code).joinToString(" : ") + "\n" + content
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        if (isGenericShare != 1) {
            intent.setPackage("com.whatsapp")
            // If WhatsApp does not resolve, the package is cleared and the chooser below is used;
            // otherwise WhatsApp is started directly.
            if (intent.resolveActivity(activity.packageManager) == null) intent.setPackage(null)
            else return activity.startActivity(intent)
        }
        activity.startActivity(Intent.createChooser(intent, null))
    }

    // ---- course store ----
    /** The amount with exactly that many decimal places: "800.0", 2 gives "800.00". */
    fun formatAmountToDecimals(amount: String?, decimals: Int) = formatAmount(amount, decimals)

    /** The names of a course's validity units, by the server's type number. */
    fun getExpiryTypeNames() = hashMapOf(1 to "Days", 2 to "Months", 3 to "Years")

    /** Shares a link through the system's share sheet, after the text when there is one. */
    fun shareLink(activity: Activity, url: String, text: String?) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, listOfNotNull(text, url).joinToString("\n"))
        activity.startActivity(Intent.createChooser(intent, null))
    }

    // ---- live classes ----
    /** An entity type the services name ("batch", "course", "multiple courses") as its number. */
    fun getEntityTypeValue(type: String): Int = when (type) {
        "batch" -> AppConstants.EntityType.BATCH.value
        "course", "multiple courses" -> AppConstants.EntityType.MULTIPLE_COURSE.value
        else -> -1
    }
}
