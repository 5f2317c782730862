/*
 * Function object that sends each call to LiveSessionFragment.newInstance().
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import t8.LiveSessionFragment

object SharedInstanceProvider : (() -> LiveSessionFragment) {
    override fun invoke() = LiveSessionFragment.newInstance()
}
