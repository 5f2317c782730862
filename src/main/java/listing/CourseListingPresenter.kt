/*
 * Pages store courses. loadCourses merges query params, applied filters and sort into one map and
 * asks for PAGE_SIZE courses from offset. On success offset grows by the number of courses
 * returned, and more stays true only for a full page. A reset restarts from offset 0.
 * setTabCategoryId fires two independent requests whose failures are dropped without telling the
 * view.
 */
package listing

import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import genericfilter.GenericFiltersModel
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import utils.AppConstants

/** The course catalogue screen. */
interface CourseListingView : mvp.ScreenView {
    fun onCoursesLoaded(reset: Boolean, response: CourseListModel)
    fun onCategoriesLoaded(subCategories: ArrayList<CategoryResponseModel.CategoryResponse>?)
    fun onFiltersLoaded(genericFiltersModel: GenericFiltersModel)
}

/**
 * Pages a category's store courses (search text, category ids and filters as the server's query),
 * and loads the tab category's sub-categories and the list's filters.
 */
class CourseListingPresenter<V : CourseListingView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * True while a page request is running; cleared on both success and error, so the scroll
     * listener can skip overlapping loads.
     */
    private var loading = false
    private var more = true
    private var offset = 0
    private var selectedCategoryIds = ArrayList<String>()

    fun isLoading() = loading

    fun hasMore() = more

    /**
     * Guest means the stored user type equals the GUEST value.
     */
    fun getIsGuest() = dataManager.getUserType() == AppConstants.UserType2.GUEST.value

    fun getIsLoggedIn() = isLoggedIn()

    fun getIsLinked() = isLoggedIn()

    fun setSelectedCategoryIds(ids: ArrayList<String>) {
        selectedCategoryIds = ids
    }

    /** The tab's sub-categories and the filters are loaded for the tab category. */
    fun setTabCategoryId(tabCategoryId: Int) {
        // Sub-categories and filters load in parallel. On failure the view gets no callback, and
        // the filter request does not use tabCategoryId.
        compositeDisposable.add(
            dataManager.fetchStoreCategories(dataManager.getAccessToken(), tabCategoryId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ mvpView?.onCategoriesLoaded(it.data) }, { })
        )
        compositeDisposable.add(
            dataManager.fetchStoreFilters(dataManager.getAccessToken(), 1)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ mvpView?.onFiltersLoaded(it) }, { })
        )
    }

    fun loadCourses(reset: Boolean, query: String?, queryParams: HashMap<String, String>,
                    appliedFilters: HashMap<String, String>, sort: String?) {
        // A reset restores offset 0 and more, so the first page is requested even after the last
        // page was reached.
        if (reset) {
            offset = 0
            more = true
        }
        loading = true
        mvpView?.showProgressDialog()
        // The map is copied, so the caller's map stays unchanged. Filters are added after query
        // params and sort last, so on a shared key the later value wins.
        val params = HashMap(queryParams)
        params.putAll(appliedFilters)
        sort?.let { params["sort"] = it }
        compositeDisposable.add(
            dataManager.fetchStoreCourses(dataManager.getAccessToken(), query, params, offset, PAGE_SIZE)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    loading = false
                    mvpView?.dismissProgressDialog()
                    // Example: with offset 40, 20 courses move it to 60 and keep more true; 5
                    // courses move it to 45 and set more false.
                    val count = it.courseList.courses?.size ?: 0
                    offset += count
                    more = count == PAGE_SIZE
                    // reset is passed on so the view knows whether to replace the list or append
                    // to it.
                    mvpView?.onCoursesLoaded(reset, it)
                }, {
                    loading = false
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
