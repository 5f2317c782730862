/*
 * Pages through the coin history for the view. It keeps the next page number, whether more pages
 * remain, and a loading flag the view reads before asking for more. Each answer also passes the
 * redeem settings and the balance to the view. redeemCoins sends a coin count and reports only
 * failures. resetPagination starts over from page 1 for a reload.
 */
package w9

import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * Loads the coin history page by page, with the balance and the redeem settings, and redeems coins
 * for SMS credits. The organisation's switches decide between redeem and support.
 */
class CreditManagementPresenter<V : CreditManagementView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Starts at 1 and moves on only after a successful answer.
     */
    private var page = 1
    private var hasMore = true
    private var loading = false

    fun isLoading() = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun hasMoreItems() = hasMore

    fun resetPagination() {
        page = 1
        hasMore = true
    }

    fun shouldHideSupport() = getOrganizationDetails()?.hideSupport == 1

    fun isCoinRedeemEnabled() = getOrganizationDetails()?.isCoinRedeemEnabled == 1

    /** The next page; a page shorter than PAGE_SIZE is the last. */
    fun fetchCreditHistory() {
        loading = true
        compositeDisposable.add(
            dataManager.fetchCreditHistory(dataManager.getAccessToken(), page)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    val data = response.data
                    // Example: a page of 10 keeps hasMore true, while a page of 7 makes it false;
                    // a missing history counts as 0. Loading is cleared here only on failure, so
                    // after success the view clears it through setLoading.
                    page++
                    hasMore = (data?.history?.size ?: 0) >= PAGE_SIZE
                    mvpView?.setRedeemInfo(data?.minCoinsToRedeem ?: 0, data?.smsCoinRatio)
                    mvpView?.showCreditHistory(data?.coinBalance, data?.history)
                }, { error ->
                    loading = false
                    // A failure that is not a RetrofitException reaches the view as a null
                    // message.
                    mvpView?.onError((error as? RetrofitException)?.getErrorMessage())
                })
        )
    }

    fun redeemCoins(coins: Int) {
        val body = JsonObject()
        body.addProperty("coins", coins)
        compositeDisposable.add(
            dataManager.redeemCoins(dataManager.getAccessToken(), body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({}, { error ->
                    mvpView?.onError((error as? RetrofitException)?.getErrorMessage())
                })
        )
    }

    companion object {
        const val PAGE_SIZE = 10
    }
}
