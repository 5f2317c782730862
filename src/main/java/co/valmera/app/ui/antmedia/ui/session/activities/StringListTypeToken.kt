/*
 * Gson type token for ArrayList<String>, so deserialized string lists keep their element type.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import com.google.gson.reflect.TypeToken

class StringListTypeToken : TypeToken<ArrayList<String>>()
