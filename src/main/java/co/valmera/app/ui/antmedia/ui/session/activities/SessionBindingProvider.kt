package co.valmera.app.ui.antmedia.ui.session.activities

import t8.SessionComponent

internal object SessionBindingProvider : () -> SessionComponent {

    /**
     * Each call returns a new component instance.
     */
    override fun invoke(): SessionComponent = SessionComponent.newInstance()
}
