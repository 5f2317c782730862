/*
 * Pure helpers that keep no state and only build text, numbers or a JSON body.
 */
package mj

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Locale

/** Small text helpers for numbers and times shown on screen. */
object StringUtils2 {
    /** "9" becomes "09"; two or more digits stay as they are. */
    @JvmStatic
    fun addLeadingZero(value: String) = value.padStart(2, '0')

    /** A "HH:mm:ss" time as the screens show it, e.g. "10:00 AM"; other text is shown as it is. */
    @JvmStatic
    fun getFormattedTime(time: String?): String? = try {
        // Parses 24-hour text and writes 12-hour: "13:05:00" becomes "01:05 PM". A null or
        // unparsable time lands in the catch and comes back unchanged.
        SimpleDateFormat("hh:mm a", Locale.US).format(SimpleDateFormat("HH:mm:ss", Locale.US).parse(time!!)!!)
    } catch (e: Exception) {
        time
    }

    // ---- tutor tools ----
    @JvmStatic
    fun isTextNotEmpty(text: String?) = !text.isNullOrEmpty()

    // ---- profiles ----
    /** The amount a payer pays: a fee excluding tax gets its tax percentage added. */
    @JvmStatic
    fun calculateAmountWithTax(amount: Double?, taxType: Int?, taxValue: Double?): Double {
        val value = amount ?: 0.0
        // Only FEES_EXCLUDING_TAX adds tax: 1000 at 18 gives 1000 + 180 = 1180. A null amount
        // counts as 0, and a null tax value as no tax.
        return if (taxType == utils.AppConstants.TaxType.FEES_EXCLUDING_TAX.value) value + value * (taxValue ?: 0.0) / 100 else value
    }

    // ---- chat ----
    /** The body that asks the server for signed upload urls: the files' type, how many, and whether public. */
    @JvmStatic
    fun createUploadRequestBody(mimeType: String?, count: Int, isPublic: Boolean) = JsonObject().apply {
        // A null mime type is stored as JSON null.
        addProperty("fileType", mimeType)
        addProperty("count", count)
        addProperty("isPublic", isPublic)
    }
}
