/*
 * The presenter loads a category's sub-categories and posts a new one; both results go to the view
 * as lists. Loading shows no progress and reports failure through onError2 with a non-null
 * message. Adding shows progress and reports failure through the view's regular onError.
 */
package id

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** The picker of a store category's sub-categories. */
interface ISelectItemView : mvp.ScreenView {
    fun showCategories(categories: ArrayList<CategoryResponseModel.CategoryResponse>?)
    fun onSubCategoryAdded(list: ArrayList<NameId>)
    fun onError2(message: String)
}

/** A category's sub-categories from the server, and a new one added to it. */
class ISelectItemPresenter<V : ISelectItemView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun fetchCategories(categoryId: Int) {
        compositeDisposable.add(
            dataManager.fetchStoreSubCategories(dataManager.getAccessToken(), categoryId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ mvpView?.showCategories(it.data) }, {
                    // orEmpty is needed because onError2 takes a non-null String; a missing
                    // message becomes "".
                    mvpView?.onError2(RetrofitException.from(it).getErrorMessage().orEmpty())
                })
        )
    }

    /** The answer holds the new sub-category first. */
    fun addSubCategory(categoryId: Int, name: String) {
        mvpView?.showProgressDialog()
        // The body sent is {"name": name}.
        compositeDisposable.add(
            dataManager.addStoreSubCategory(dataManager.getAccessToken(), categoryId, JsonObject().apply { addProperty("name", name) })
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    // A null data field becomes an empty list, so the view always receives a list.
                    mvpView?.onSubCategoryAdded(it.data ?: ArrayList())
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }
}
