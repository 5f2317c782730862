package co.valmera.app.ui.antmedia.ui.session.activities

import t8.SessionStore

/**
 * Function object returning SessionStore.getInstance() on every invocation.
 */
class SessionStoreProvider:() -> SessionStore {

    override fun invoke(): SessionStore {
        return SessionStore.getInstance()
    }
}
