package co.valmera.app.ui.antmedia.ui.session.activities

import chat.SessionDependency

/**
 * Each call creates a new chat dependency instance instead of sharing one.
 */
internal object ChatFragmentFactory : () -> SessionDependency {
    override fun invoke(): SessionDependency = SessionDependency.newInstance()
}
