/*
 * Reads the chosen language and country from a private preferences file; each is null until
 * something stores it.
 */
package utils

import android.content.Context

/** The language and country the user picked for the app. */
class LocaleStore(context: Context) {
    private val prefs = context.getSharedPreferences("locale", Context.MODE_PRIVATE)

    fun getLanguage(): String? = prefs.getString("language", null)

    fun getCountry(): String? = prefs.getString("country", null)
}
