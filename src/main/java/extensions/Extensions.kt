package extensions

import android.util.Patterns
import android.view.View
import android.view.animation.TranslateAnimation

fun String?.isEmail() = this != null && Patterns.EMAIL_ADDRESS.matcher(this).matches()

fun Any?.isNotNull() = this != null

fun String?.isNotNullAndNotEmpty() = !isNullOrEmpty()

fun Int?.isOne() = this == 1

fun Boolean?.isTrue() = this == true

fun Int?.asBoolean() = this == 1

fun String?.isValid() = !isNullOrBlank()

/** Enables the view and dims it while disabled. */
fun View.setEnabledState(enabled: Boolean) {
    isEnabled = enabled
    alpha = if (enabled) 1f else 0.5f
}

/** A short sideways shake that draws the eye to the view. */
fun View.shake() {
    startAnimation(TranslateAnimation(0f, 12f, 0f, 0f).apply {
        duration = 60
        repeatCount = 4
        repeatMode = TranslateAnimation.REVERSE
    })
}
