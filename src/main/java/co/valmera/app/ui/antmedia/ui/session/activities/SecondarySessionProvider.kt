package co.valmera.app.ui.antmedia.ui.session.activities

import services.AppServices

/**
 * Supplies the shared AppServices singleton on every call.
 */
class SecondarySessionProvider:() -> AppServices {

    override fun invoke(): AppServices {
        return AppServices.getInstance()
    }

}
