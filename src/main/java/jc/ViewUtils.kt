package jc

import android.content.Context
import android.view.View
import android.widget.Toast

object ViewUtils {
    @JvmStatic
    fun isNotEmpty(text: String?) = !text.isNullOrEmpty()

    @JvmStatic
    fun isTrue(value: Boolean?) = value == true
}

fun String.isNumeric() = isNotEmpty() && all { it.isDigit() }

fun Boolean.visibilityOf() = if (this) View.VISIBLE else View.GONE

fun Context.showToastMessage(message: String?) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Boolean.toVisibility() = if (this) View.VISIBLE else View.GONE

// ---- batch details ----
fun Int?.isTrue() = this == 1

fun String?.isNotNullOrEmpty() = !this.isNullOrEmpty()

/** True when the text holds HTML entities such as &amp; or &#39;. */
fun String.isHtmlEncoded() = Regex("&(#\\d+|[a-zA-Z]+);").containsMatchIn(this)

fun String.htmlDecode(): String = android.text.Html.fromHtml(this, android.text.Html.FROM_HTML_MODE_LEGACY).toString()
