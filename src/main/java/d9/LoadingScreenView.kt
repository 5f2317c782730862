/*
 * Adds to MvpView the loading, error and connectivity calls that presenters make on a screen.
 */
package d9

import mvp.MvpView

/** A screen as the MVP presenters drive it: loading, errors and the network state. */
interface LoadingScreenView : MvpView {
    fun showLoading()
    fun hideLoading()
    fun showErrorResource(messageRes: Int)
    fun isInternetConnected(): Boolean
    fun onError(message: String?)
}
