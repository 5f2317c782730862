package broadcast

import mvp.MvpPresenter

/** The broadcast composer as its presenter sees it. */
interface CreateBroadcastView : MvpPresenter {
    fun showProgress(title: String, message: String)
    fun hideProgress2()
    fun onBroadcastSent()
}
