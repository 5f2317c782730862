/*
 * Loads a category's posters through the data manager and publishes loading, success or error on
 * posters. The premium check is a separate method: fetchPosters does not consult it, so callers
 * decide whether to fetch.
 */
package marketing

import android.app.Application
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.grow.posters.PosterItemModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import errors.ApiError
import com.google.firebase.messaging.FirebaseMessaging
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import utils.AppConstants
import javax.inject.Inject

/** The marketing posters of a category, open to premium tutors only. */
class MarketingCollateralViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /**
     * Exposed as MutableLiveData, so observers read it directly.
     */
    val posters = MutableLiveData<Resource<ArrayList<PosterItemModel>>>()

    /**
     * Premium means the stored premium status equals the YES flag value.
     */
    fun hasPremiumAccess() = dataManager.getPremiumStatus() == AppConstants.FlagValue.YES.value

    fun fetchPosters(category: Int) {
        // Loading is published before the request starts, so the UI can show progress at once.
        posters.value = Resource.loading(null)
        // A response without data becomes an empty list, so success always carries a list.
        compositeDisposable.add(
            dataManager.fetchPosters(dataManager.getAccessToken(), category)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    posters.value = Resource.success(response.data ?: ArrayList())
                }, {
                    // Errors are wrapped as ApiError from the Retrofit exception.
                    posters.value = Resource.error(ApiError(RetrofitException.from(it)))
                })
        )
    }
}
