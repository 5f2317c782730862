/*
 * Runs the interest-category picker. Each fetch sends the ids chosen so far as parent ids, and the
 * view gets back the categories to show next. The save sends every chosen id. Both calls show a
 * progress dialog, run on the io scheduler, report on the ui scheduler and are added to the shared
 * disposable. Detaching therefore cancels them, and any result that still arrives finds a null
 * view.
 */
package co.valmera.app.ui.common.chatV2.options

import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import views.CategoryView

/** Loads the interest categories (a level at a time) and saves the user's choice on the server. */
class CategoryPresenterImpl<V : CategoryView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), CategoryPresenter<V> {

    override fun fetchCategories(selectedItems: HashSet<Category>) {
        mvpView?.showProgressDialog()
        // The ids are joined with commas in the set's iteration order, so {4, 9} gives "4,9" or
        // "9,4". An empty set sends null instead of an empty string.
        val parentIds = selectedItems.mapNotNull { it.id }.joinToString(",").ifEmpty { null }
        compositeDisposable.add(
            dataManager.fetchCategories(dataManager.getAccessToken(), parentIds)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    mvpView?.onCategoriesLoaded(it.data)
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    override fun saveSelectedCategories(selectedItems: HashSet<Category>?) {
        val body = JsonObject()
        // A null set, or one with no ids, sends an empty categoryIds array rather than leaving the
        // key out.
        body.add("categoryIds", JsonArray().apply { selectedItems?.mapNotNull { it.id }?.forEach { add(it) } })
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.saveCategories(dataManager.getAccessToken(), body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    // The reply's data object supplies the message and deeplink for the dialog. A
                    // missing data object gives a null result, and the dialog then gets nulls.
                    val saved = Gson().fromJson(it.get("data"), CategoryResponseModel.SaveResponse::class.java)
                    mvpView?.showJoinedDialog(saved?.message, saved?.deeplink)
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }
}
