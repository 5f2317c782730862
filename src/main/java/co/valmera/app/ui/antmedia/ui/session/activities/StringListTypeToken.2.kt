/*
 * Subclassing TypeToken keeps the generic type ArrayList<String>, so Gson can deserialize string
 * lists.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import com.google.gson.reflect.TypeToken

internal class StringListTypeToken : TypeToken<ArrayList<String>>()
