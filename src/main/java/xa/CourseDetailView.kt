/*
 * GradingPayload drives these for each leaderboard page: showRefresh before the request, then
 * hideRefresh, the filter batches, the rows and the loading state on success, or only hideRefresh
 * on failure.
 */
package xa

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.leaderboard.Leaderboard
import d9.BaseFragment
import mvp.MvpView

/** A leaderboard page: told of loaded rows, the batches to filter by and the loading state. */
interface CourseDetailView : MvpView, BaseFragment.ViewsSetup {
    fun onLoadingStateChanged(isLoading: Boolean)
    fun onPagingHostNotUsed()
    fun showFilterItems(list: ArrayList<NameId>)
    fun showRefresh()
    fun hideRefresh()
    fun onLeaderboardLoaded(isRefresh: Boolean, leaderboards: ArrayList<Leaderboard>)
}
