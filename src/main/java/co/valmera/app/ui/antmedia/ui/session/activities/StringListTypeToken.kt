package co.valmera.app.ui.antmedia.ui.session.activities

import ot.a_2

/**
 * Subclass fixes the type argument to ArrayList<String>.
 */
class StringListTypeToken : a_2<ArrayList<String>>()
