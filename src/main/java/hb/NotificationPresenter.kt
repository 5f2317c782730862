/*
 * Pages through one notification type. The page counts up from 1, hasMore comes from each
 * response, and loading is raised at the start of each load. The type given is remembered, so
 * markAllAsRead can reload the same tab from its first page. Single and bulk read marks go to the
 * server with the stored access token.
 */
package hb

import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Loads a notification tab a page at a time and marks received notifications read. */
class NotificationPresenter<V : NotificationView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {
    private var loading = false
    private var hasMore = true
    private var page = 1
    private var type: String? = null

    fun isLoading() = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun hasMorePages() = hasMore

    /**
     * True only for tutors, as reported by the base presenter's isTutor.
     */
    fun isHelpVideoEnabled() = isTutor()

    /** A refresh starts again from the first page; otherwise the next page is asked for. */
    fun loadNotifications(isRefresh: Boolean, type: String?) {
        this.type = type
        if (isRefresh) {
            page = 1
            hasMore = true
        }
        // Only a failure lowers loading here; after a success it stays raised until setLoading
        // clears it.
        loading = true
        mvpView?.showRefreshIndicator()
        // The type is sent lowercased. The page grows only on success: after a refresh, the first
        // success moves it from 1 to 2, and a failed load asks for the same page again.
        compositeDisposable.add(
            dataManager.fetchNotifications(dataManager.getAccessToken(), type?.lowercase(), page)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    page++
                    hasMore = response.hasMore
                    mvpView?.hideRefreshIndicator()
                    mvpView?.onNotificationsLoaded(isRefresh, response)
                }, {
                    loading = false
                    mvpView?.hideRefreshIndicator()
                })
        )
    }

    fun markAsRead(id: String?) {
        // A null id makes no request; otherwise the result, success or failure, is ignored.
        id ?: return
        compositeDisposable.add(
            dataManager.markNotificationRead(dataManager.getAccessToken(), id)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({}, {})
        )
    }

    /** Marks every received notification read, then reloads the tab. */
    fun markAllAsRead() {
        compositeDisposable.add(
            dataManager.markAllNotificationsRead(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ loadNotifications(true, type) }, { mvpView?.hideRefreshIndicator() })
        )
    }
}
