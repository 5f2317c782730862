/*
 * Loads, updates and deletes shipping addresses through DataManager with the stored access token.
 * Each call first posts a loading state, runs the request on the io scheduler, and posts success
 * or error on the ui scheduler to its own LiveData. Deleting reads the address from the last list
 * loaded into addressList.
 */
package address

import android.app.Application
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.videostore.overview.AddressResponseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.videostore.batchdetail.overview.AddShipmentAddressModel
import co.valmera.app.ui.common.videostore.batchdetail.overview.ShipmentAddressModel
import com.google.firebase.messaging.FirebaseMessaging
import data.DataManager
import errors.ApiError
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** The saved shipping addresses: the list, a change to one (the default among them) and a delete. */
class BatchesPresenter(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /**
     * Its last value is the list that deleteAddress indexes into.
     */
    val addressList = MutableLiveData<Resource<ArrayList<ShipmentAddressModel>>>()
    val toastMessage = MutableLiveData<Resource<String>>()
    val saveResult = MutableLiveData<Resource<AddressResponseModel>>()

    fun fetchAddresses() {
        addressList.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchAddresses(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ addressList.value = Resource.success(it.data ?: ArrayList()) },
                    { addressList.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }

    /**
     * The server's whole response is posted, not just its data.
     */
    fun updateAddress(model: AddShipmentAddressModel, id: Int) {
        saveResult.value = Resource.loading()
        compositeDisposable.add(
            dataManager.updateAddress(dataManager.getAccessToken(), id, model)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ saveResult.value = Resource.success(it) },
                    { saveResult.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }

    /** Deletes the address at that position of the last list loaded. */
    fun deleteAddress(position: Int) {
        // A position outside the list, or no list loaded yet, returns at once without posting
        // loading.
        val address = addressList.value?.data?.getOrNull(position) ?: return
        toastMessage.value = Resource.loading()
        compositeDisposable.add(
            dataManager.deleteAddress(dataManager.getAccessToken(), address.id)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ toastMessage.value = Resource.success(it.message) },
                    { toastMessage.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }
}
