/*
 * Stateless factory object that returns a new SessionStoreFragment on every invocation.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import sessionstore.SessionStoreFragment

object LiveSessionStoreProvider : () -> SessionStoreFragment {
    override fun invoke(): SessionStoreFragment {
        return SessionStoreFragment.newInstance()
    }
}
