/*
 * What the batch-classes presenter calls on its screen: two loading indicators, an empty or filled
 * list, refresh, retry and errors.
 */
package ze

import d9.BaseFragment
import mvp.MvpView

/** A day's classes of a batch, as the presenter hands them over. */
interface BatchClassesView : MvpView, BaseFragment.ViewsSetup {
    fun showLoading()
    fun hideLoading()
    fun showBaseLoading()
    fun hideBaseLoading()
    fun showEmptyState()
    fun showTimings()
    fun refreshTimings()
    fun showClassOptions(position: Int)
    fun retryLoad()
    fun onError(message: String?)
}
