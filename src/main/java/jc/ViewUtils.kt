package jc

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.core.view.ViewCompat

object ViewUtils {
    @JvmStatic
    fun isNotEmpty(text: String?) = !text.isNullOrEmpty()

    @JvmStatic
    fun isTrue(value: Boolean?) = value == true

    @JvmStatic
    fun setNestedScrollingEnabled(view: View, enabled: Boolean) = ViewCompat.setNestedScrollingEnabled(view, enabled)
}

fun String.isNumeric() = isNotEmpty() && all { it.isDigit() }

fun Boolean.visibilityOf() = if (this) View.VISIBLE else View.GONE

fun Context.showToastMessage(message: String?) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Boolean.toVisibility() = if (this) View.VISIBLE else View.GONE
