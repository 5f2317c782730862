package co.valmera.app.ui.antmedia.ui.session.activities

import ot.a_2

/**
 * Carries the ArrayList<String> generic type for typed deserialisation.
 */
internal class StringListTypeToken : a_2<ArrayList<String>>()
