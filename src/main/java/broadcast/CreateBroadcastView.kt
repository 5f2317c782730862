/*
 * Implemented by the composer screen; hideProgress2 comes before each result call.
 */
package broadcast

import mvp.ScreenView

/** The broadcast composer as its presenter sees it. */
interface CreateBroadcastView : ScreenView {
    fun showProgress(title: String, message: String)
    fun hideProgress2()
    fun onBroadcastSent()
}
