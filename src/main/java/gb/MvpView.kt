package gb

import co.valmera.app.data.model.notifications.landing.LandingScreenResponseModel
import mvp.MvpPresenter

/** The landing-screen chooser as its presenter sees it. */
interface MvpView : MvpPresenter {
    fun showLandingScreens(response: LandingScreenResponseModel?)
}
