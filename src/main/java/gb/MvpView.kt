/*
 * The presenter calls showLandingScreens once the fetch succeeds, and the response may be null.
 */
package gb

import co.valmera.app.data.model.notifications.landing.LandingScreenResponseModel
import mvp.ScreenView

/** The landing-screen chooser as its presenter sees it. */
interface MvpView : ScreenView {
    fun showLandingScreens(response: LandingScreenResponseModel?)
}
