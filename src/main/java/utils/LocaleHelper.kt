/*
 * Builds a configuration that carries a chosen locale, to be applied over the device's; with no
 * language, the locale stays unset.
 */
package utils

import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {
    /** A configuration for the chosen language and country; an empty language keeps the device's. */
    fun createConfiguration(language: String?, country: String?): Configuration = Configuration().apply {
        if (!language.isNullOrEmpty()) setLocale(Locale(language, country ?: ""))
    }
}
