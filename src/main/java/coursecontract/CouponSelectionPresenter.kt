/*
 * Declares the view contract shared by the coupon selection steps and the base presenter that
 * serves it. Subclasses wrap its three protected calls: a filter load that reports only on
 * success, a coupon save that picks create or update, and a selection update whose success
 * callback the subclass supplies. Each call goes to the DataManager on the io scheduler and
 * reports on the ui scheduler.
 */
package coursecontract

import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import data.DataManager
import genericfilter.GenericFiltersModel
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** A coupon wizard step that picks what the coupon applies to (courses or students). */
interface CouponSelectionView : mvp.ScreenView {
    fun onFiltersLoaded(filtersResponseModel: GenericFiltersModel)
    fun onCouponCreated(couponBaseModel: CouponBaseModel?)
}

/**
 * What the coupon's courses and students steps share: the filters of one kind, saving the coupon,
 * and replacing its selection by the logged selection events.
 */
abstract class CouponSelectionPresenter<V : CouponSelectionView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    protected fun loadCouponFilters(type: Int) {
        // A failed filter load calls nothing on the view and shows no message. No progress dialog
        // is shown around this call.
        compositeDisposable.add(
            dataManager.fetchCouponFilters(dataManager.getAccessToken(), type)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ mvpView?.onFiltersLoaded(it) }, { })
        )
    }

    /** Saves a new coupon, or the edited one under its code. */
    protected fun saveCoupon(model: CouponCreateModel?, isEdit: Boolean) {
        // A null model returns before the progress dialog is shown, so the view hears nothing.
        if (model == null) return
        mvpView?.showProgressDialog()
        // An edit sends the model to updateCoupon under model.code; a new coupon goes to
        // createCoupon. Both answer with a CouponBaseModel, so onCouponCreated serves both cases.
        val call = if (isEdit) dataManager.updateCoupon(dataManager.getAccessToken(), model.code, model)
        else dataManager.createCoupon(dataManager.getAccessToken(), model)
        compositeDisposable.add(
            call.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    mvpView?.onCouponCreated(it)
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    /** Replaces the coupon's selection under key by the logged events; onUpdated gets the answer. */
    protected fun updateSelection(key: String, events: JsonArray, code: String, onUpdated: (CouponBaseModel?) -> Unit) {
        mvpView?.showProgressDialog()
        val body = JsonObject()
        // The body is {key: events}, for example {"appliedFiltersCourses": [...]} from the courses
        // step; the events array is added as it is.
        body.add(key, events)
        compositeDisposable.add(
            dataManager.updateCouponSelection(dataManager.getAccessToken(), code, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    onUpdated(it)
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }
}
