/*
 * A function object returning SessionComponent.newInstance() on each call.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import fragments.SessionComponent

internal object SessionBindingProvider : () -> SessionComponent {

    override fun invoke(): SessionComponent = SessionComponent.newInstance()
}
