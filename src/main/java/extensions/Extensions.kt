/*
 * Small extensions shared across the app. They cover null-tolerant checks on strings, numbers and
 * booleans, conversions between booleans, 1 / 0 server switches and the YES / NO flag values, and
 * View helpers for visibility, enabling and a shake. Several names give the same result (hide and
 * gone, Boolean.visible and Boolean.visibleOrGone, isOne and asBoolean), and drawAttention and
 * highlightWord just delegate. Overloads such as isTrue, isFalse, isValid and orFalse follow
 * different rules for Int?, Boolean? and String?, so check the receiver type before relying on
 * one.
 */
package extensions

import android.content.res.Resources
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Patterns
import android.view.View
import android.view.animation.TranslateAnimation
import androidx.annotation.DimenRes
import jc.ViewUtils
import java.net.URLDecoder

/**
 * False for null; otherwise the whole string must match Android's email pattern.
 */
fun String?.isEmail() = this != null && Patterns.EMAIL_ADDRESS.matcher(this).matches()

fun Any?.isNotNull() = this != null

fun String?.isNotNullAndNotEmpty() = !isNullOrEmpty()

/**
 * Only exactly 1 counts: null, 0 and 2 all give false.
 */
fun Int?.isOne() = this == 1

fun Boolean?.isTrue() = this == true

fun Int?.asBoolean() = this == 1

/**
 * Blank text such as "  " is invalid here, unlike isNotNullAndNotEmpty, which accepts it.
 */
fun String?.isValid() = !isNullOrBlank()

/** Enables the view and dims it while disabled. */
fun View.setEnabledState(enabled: Boolean) {
    isEnabled = enabled
    // A disabled view stays visible at half opacity.
    alpha = if (enabled) 1f else 0.5f
}

/** A short sideways shake that draws the eye to the view. */
fun View.shake() {
    // Shifts 12 pixels right and back in five 60 ms passes, because repeatCount 4 with REVERSE
    // makes five runs (about 300 ms).
    startAnimation(TranslateAnimation(0f, 12f, 0f, 0f).apply {
        duration = 60
        repeatCount = 4
        repeatMode = TranslateAnimation.REVERSE
    })
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

/**
 * Same effect as hide: GONE, so the view also gives up its space.
 */
fun View.gone() {
    visibility = View.GONE
}

/**
 * Null is never greater; 5 isGreaterThan 3 is true.
 */
infix fun Int?.isGreaterThan(value: Int) = this != null && this > value

/**
 * Null differs from every Int, so null isNotEqualTo 0 is true.
 */
infix fun Int?.isNotEqualTo(value: Int) = this != value

/** Digits, with an optional sign and decimal point. */
fun String?.isNumber() = this != null && toDoubleOrNull() != null

/** The text with the first occurrence of word in bold. */
fun String.highlightText(word: String): CharSequence {
    val start = indexOf(word)
    // indexOf("") is 0, so the empty-word check is what keeps an empty word from making a
    // zero-length span; the text comes back unchanged.
    if (start < 0 || word.isEmpty()) return this
    return SpannableString(this).apply {
        // Only the first match is bold: "Hi Ann, Ann" with "Ann" bolds characters 3 to 5.
        setSpan(StyleSpan(Typeface.BOLD), start, start + word.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

fun String.highlightWord(word: String): CharSequence = highlightText(word)

// ---- free resources ----
fun String?.hasValue() = !isNullOrEmpty()

/** Whether a deeplink swaps its two tabs ("true" / "1"). */
fun String?.isTabInterChanged() = this == "1" || this.equals("true", true)

/** Whether the value arrives URL-encoded, as a link's parameter may. */
fun String?.isEncodedValue() = this != null && runCatching { URLDecoder.decode(this, "UTF-8") != this }.getOrDefault(false)

/**
 * Null stays null, and '+' decodes to a space. Unlike isEncodedValue, nothing catches the
 * exception URLDecoder throws on a malformed % escape.
 */
fun String?.decodeValue(): String? = this?.let { URLDecoder.decode(it, "UTF-8") }

fun Boolean?.isFalse() = this == false

/** VISIBLE for true, GONE otherwise. */
val Boolean?.visibleOrGone get() = ViewUtils.toVisibility(this == true)
/**
 * Null matches neither YES nor NO, so a null flag passes neither isYes nor isNo.
 */
fun Int?.isYes() = this == utils.AppConstants.FlagValue.YES.value

fun Int?.isNo() = this == utils.AppConstants.FlagValue.NO.value

fun Boolean.toFlagValue() = if (this) utils.AppConstants.FlagValue.YES.value else utils.AppConstants.FlagValue.NO.value
// ---- profiles ----
fun Int?.isTrue() = this == 1

/**
 * Anything but 1, null included, is false, so for Int? isTrue and isFalse always disagree.
 */
fun Int?.isFalse() = this != 1

fun Boolean?.orFalse() = this ?: false

/** A server switch sent as text: on only when it is "1". */
fun String?.orFalse() = this == "1"

fun Boolean.visibleOrGone() = if (this) View.VISIBLE else View.GONE

// ---- offline downloads ----
fun Long?.isNotNullOrEmpty() = this != null

/**
 * False gives GONE, not INVISIBLE, the same as Boolean.visibleOrGone.
 */
fun Boolean.visible() = if (this) View.VISIBLE else View.GONE

// ---- online batch ----
fun Int?.isValid() = this != null && this != -1

/** Gives the view a short shake so the eye goes to it. */
fun View.drawAttention() = shake()
// ---- course store ----
/** Whether a file format (or name) is a video's: mp4, m3u8, mkv, webm, mov, 3gp. */
fun String?.isVideoFormat() = this != null && listOf("mp4", "m3u8", "mkv", "webm", "mov", "3gp").any { equals(it, true) || endsWith(".$it", true) }

/** Scrolls the view back to its top-left. */
fun View.scrollToTop() = scrollTo(0, 0)
// ---- live classes ----
fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * JvmName keeps this from clashing on the JVM with the Boolean.visibleOrGone extension, which
 * compiles to the same visibleOrGone(boolean) signature.
 */
@JvmName("visibleOrGoneOf")
fun visibleOrGone(show: Boolean) = if (show) View.VISIBLE else View.GONE

fun String?.isNotNullOrEmptyGlobal() = !isNullOrEmpty()

/** A time that has been set (it may still be 0 or less, which no picker gives). */
fun isValidTime(time: Long?) = time != null

/**
 * Zero and negative ids count as invalid.
 */
fun Int.isValidId() = this > 0

fun Int.isInvalidId() = !isValidId()

// ---- live room ----
/** The size of a dimension resource in pixels. */
fun Resources.dpToPx(@DimenRes dimenRes: Int) = getDimension(dimenRes)

fun View.invisible() {
    visibility = View.INVISIBLE
}

/** A server switch (1) that is on. */
fun Int?.isEnabled() = asBoolean()

/**
 * Same rule as String?.isValid: null, empty and blank are invalid.
 */
fun String?.isValidString() = isValid()

/** Text that reads as a whole number, as a peer's customer id must. */
fun String?.isValidToInt() = this?.trim()?.toIntOrNull() != null

/** The launch extra's class type (1 runs the class on the live video service) as the view model's flag. */
fun Int?.toAgoraFlag() = asBoolean()

/**
 * Without JvmName this would compile to show(View), the same signature as the View.show extension;
 * Java callers use showView.
 */
@JvmName("showView")
fun show(view: View) = view.show()

/**
 * Renamed for the same clash with View.hide; Java callers use hideView.
 */
@JvmName("hideView")
fun hide(view: View) = view.hide()
