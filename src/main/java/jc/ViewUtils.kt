/*
 * Holds small stateless helpers and top-level extensions: visibility conversions, null-safe text
 * and flag checks against the server's YES value, input validation, and a countdown bound to a
 * lifecycle. @JvmStatic members can be called from Java as static methods.
 */
package jc

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.widget.Toast
import utils.AppConstants
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import mj.TimeFormatter

/**
 * The visibility helpers here map true to VISIBLE and false to GONE, never INVISIBLE.
 */
object ViewUtils {
    @JvmStatic
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    @JvmStatic
    fun hide(view: View) {
        // GONE also gives up the view's layout space, unlike INVISIBLE.
        view.visibility = View.GONE
    }

    @JvmStatic
    fun isNotEmpty(text: String?) = !text.isNullOrEmpty()

    /**
     * null and false both give false.
     */
    @JvmStatic
    fun isTrue(value: Boolean?) = value == true

    @JvmStatic
    fun booleanToVisibility(visible: Boolean) = if (visible) View.VISIBLE else View.GONE

    /**
     * null matches neither flag, so isYes(null) and isNo(null) are both false.
     */
    @JvmStatic
    fun isYes(value: Int?) = value == AppConstants.FlagValue.YES.value

    @JvmStatic
    fun isNo(value: Int?) = value == AppConstants.FlagValue.NO.value

    /**
     * Unlike isNotEmpty, blank text such as "  " counts as no text.
     */
    @JvmStatic
    fun hasText(text: String?) = !text.isNullOrBlank()

    @JvmStatic
    fun toVisibility(visible: Boolean) = if (visible) View.VISIBLE else View.GONE

    /**
     * Uses the system display density, not a context's. The fraction is dropped, so 3 dp at
     * density 2.75 gives 8.25, which becomes 8.
     */
    @JvmStatic
    fun dpToPx(dp: Float) = (dp * Resources.getSystem().displayMetrics.density).toInt()

    @JvmStatic
    fun setNestedScrollingEnabled(view: View, enabled: Boolean) = ViewCompat.setNestedScrollingEnabled(view, enabled)

    // ---- coins ----
    @JvmStatic
    fun isTrue(value: Int?) = value == AppConstants.FlagValue.YES.value

    @JvmStatic
    fun getMinimumHeight(view: View) = ViewCompat.getMinimumHeight(view)

    // ---- all / archived batches ----
    @JvmStatic
    fun getVisibility(visible: Boolean) = toVisibility(visible)

    @JvmStatic
    fun visibilityOf(visible: Boolean) = toVisibility(visible)

    /**
     * null and 0 both give false.
     */
    @JvmStatic
    fun hasNonZeroValue(value: Int?) = value != null && value != 0

    /**
     * Compares with equals and handles null: isEqual(null, null) is true.
     */
    @JvmStatic
    fun isEqual(first: Any?, second: Any?) = first == second

    // ---- tutor home ----
    fun isValid(text: String?) = !text.isNullOrBlank()

    /** A server flag (1 is yes) or a Boolean, as a Boolean. */
    @JvmStatic
    fun toBoolean(value: Any?) = value == true || value == AppConstants.FlagValue.YES.value
    // ---- tutor tools ----
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = toVisibility(visible)
    }

    // ---- coupons ----
    /** The organisation's feature switch (1) is on. */
    @JvmStatic
    fun hasFeature(features: Int?) = features == AppConstants.FlagValue.YES.value

    /** The organisation shares through the system's share sheet (1), not WhatsApp. */
    @JvmStatic
    fun isGenericShareEnabled(isGenericShare: Int?) = isGenericShare == AppConstants.FlagValue.YES.value

    // ---- profiles ----
    /** Contact details a user did not sign up with themselves may be changed by others. */
    fun isSignUpTypeEditable(signUpType: Int) = signUpType != AppConstants.SignUpType.YES.value

    /**
     * This is always the inverse of isSignUpTypeEditable.
     */
    fun isSignUpTypeLocked(signUpType: Int) = signUpType == AppConstants.SignUpType.YES.value

    fun isNotNullOrEmpty(text: String?) = !text.isNullOrEmpty()

    /**
     * With size 3, indexes 0 to 2 are valid, while 3 and -1 are not.
     */
    fun isValidIndex(size: Int, index: Int) = index in 0 until size

    /** The organisation's mobile pattern when it has one, else ten digits. */
    /** Shakes an error text so it catches the eye. */
    fun animateError(view: View) {
        // Moves the view 8 px right over 50 ms, then snaps it back to 0 when the animation ends.
        view.animate().translationX(8f).setDuration(50).withEndAction { view.translationX = 0f }.start()
    }

    /**
     * null and 0 both mean not set.
     */
    fun isNotSet(value: Int?) = value == null || value == 0

    fun hasValue(text: String?) = !text.isNullOrEmpty()

    /**
     * The whole text must match. With the default, "9876543210" passes, "98765 43210" fails
     * because of the space, and null is checked as "" and fails.
     */
    fun isValidMobile(mobile: String?, pattern: Regex?) = (pattern ?: Regex("[0-9]{10}")).matches(mobile.orEmpty())

    /**
     * Android's EMAIL_ADDRESS pattern must match the whole text; null or empty gives false.
     */
    fun isValidEmail(email: String?) = !email.isNullOrEmpty() && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()

    // ---- broadcasts, categories, feedback and notifications ----
    @JvmStatic
    fun isNotEqual(first: Any?, second: Any?) = first != second
    // ---- offline downloads ----
    /** Whether a downloaded document opens in the app's own viewer (a PDF) rather than another app. */
    @JvmStatic
    fun isPdf(format: String?) = format.equals("pdf", ignoreCase = true)

    // ---- chat window ----
    @JvmStatic
    fun isNullOrEmpty(text: String?) = text.isNullOrEmpty()

    @JvmStatic
    fun isEmpty(text: String?) = text.isNullOrEmpty()

    @JvmStatic
    fun isNotBlank(text: String?) = !text.isNullOrBlank()

    @JvmStatic
    fun visibleIf(visible: Boolean) = if (visible) android.view.View.VISIBLE else android.view.View.GONE

    /** An id that is set: not null and not -1. */
    @JvmStatic
    fun isValid(id: Int?) = id != null && id != -1

    // ---- chat list ----
    @JvmStatic
    fun isEmpty(list: Collection<*>?) = list.isNullOrEmpty()

    // ---- online batch ----
    @JvmStatic
    fun isValidString(text: String?) = !text.isNullOrBlank()

    @JvmStatic
    fun isFlagSet(value: Int?) = value == AppConstants.FlagValue.YES.value

    @JvmStatic
    fun visibleOrGone(visible: Boolean) = toVisibility(visible)
    // ---- course store ----
    @JvmStatic
    fun isFalse(value: Int?) = !isTrue(value)
    // ---- student batch details ----
    fun isInvalidIndex(index: Int) = index < 0

    /** Whether a batch's video may play now, as its resource status says (1). */
    fun isVideoAvailable(videoStatus: Int?) = videoStatus == AppConstants.FlagValue.YES.value

    // ---- live room ----
    /** A server switch (1) that is on. */
    @JvmStatic
    fun isEnabled(value: Int?) = isTrue(value)

    /** A server switch sent as text ("1") that is on. */
    @JvmStatic
    fun isEnabled(value: String?) = value == AppConstants.FlagValue.YES.value.toString()

    /** Whether a counter that starts again at 1 has reached its nth step. */
    @JvmStatic
    fun isEveryNth(count: Int, n: Int) = count % n == 0

    /** Shows a video renderer whose track has just changed and lays it out again for the new frames. */
    @JvmStatic
    fun prepareRenderer(renderer: View) {
        renderer.visibility = View.VISIBLE
        // requestLayout makes the renderer measure again for frames whose size may have changed.
        renderer.requestLayout()
    }
}

/**
 * "" and "12a" give false. isDigit accepts any Unicode digit, not only 0 to 9.
 */
fun String.isNumeric() = isNotEmpty() && all { it.isDigit() }

fun Boolean.visibilityOf() = if (this) View.VISIBLE else View.GONE

fun Context.showToastMessage(message: String?) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Boolean.toVisibility() = if (this) View.VISIBLE else View.GONE

// ---- batch details ----
fun Int?.isTrue() = this == 1

fun isNotEmpty(text: String?) = ViewUtils.isNotEmpty(text)

fun String?.isNotNullOrEmpty() = !this.isNullOrEmpty()

/** True when the text holds HTML entities such as &amp; or &#39;. */
fun String.isHtmlEncoded() = Regex("&(#\\d+|[a-zA-Z]+);").containsMatchIn(this)

/**
 * Html.fromHtml with a flags argument exists from API 24. Entities are decoded and tags dropped,
 * so "a &amp; <b>b</b>" becomes "a & b".
 */
fun String.htmlDecode(): String = android.text.Html.fromHtml(this, android.text.Html.FROM_HTML_MODE_LEGACY).toString()

// ---- broadcasts, categories, feedback and notifications ----
fun String?.isNonEmpty() = !this.isNullOrEmpty()

// ---- test stats ----
/** True when a server flag holds YES (1). */
fun isFlagSet(flag: Int?) = flag == 1

// ---- live room ----
/** Whether the number is above min, as an id must be. */
fun Int.isValid(min: Int) = this > min

/** A position in milliseconds as a clock, as TimeFormatter.formatMillis writes it ("04:05"). */
fun Long.formatTime() = TimeFormatter.formatMillis(this)

/**
 * Counts down from a clock ("04:05", as TimeFormatter.formatMillis writes it), once a second, while
 * the owner lives: onTick gets the time left as TimeFormatter.formatDuration writes it, the last
 * time "0sec".
 */
fun LifecycleOwner.startCountdown(from: String, onTick: (String) -> Unit): Job = lifecycleScope.launch {
    // From "04:05", which is 245000 ms, onTick gets 245000, 244000 and so on down to 0: 246 ticks
    // over about 245 seconds.
    var left = TimeFormatter.toMillis(from)
    // The loop ends when lifecycleScope is cancelled as the owner is destroyed, and delay stops as
    // well at that point.
    while (isActive) {
        onTick(TimeFormatter.formatDuration(left))
        // The break comes after the report, so the last tick is always the zero value.
        if (left <= 0) break
        delay(1000L)
        // The clamp keeps uneven starts from going negative, for example 1500 then 500 then 0.
        left = (left - 1000L).coerceAtLeast(0)
    }
}

fun Int?.orZero() = this ?: 0

fun Int.nextPollIndex() = this + 1
