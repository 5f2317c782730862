package couponshare

import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** The coupon share screen's presenter; the screen asks nothing of it yet. */
class MvpPresenter<V : Any>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<mvp.MvpView>(dataManager, schedulerProvider, compositeDisposable)
