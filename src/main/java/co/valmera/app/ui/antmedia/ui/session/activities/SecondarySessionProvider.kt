package co.valmera.app.ui.antmedia.ui.session.activities

import t8.SecondarySession

/**
 * Supplies the shared SecondarySession singleton on every call.
 */
class SecondarySessionProvider:() -> SecondarySession {

    override fun invoke(): SecondarySession {
        return SecondarySession.getInstance()
    }

}
