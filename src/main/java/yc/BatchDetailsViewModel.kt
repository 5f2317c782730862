/*
 * Sends a new or changed shipment address to the server and publishes the request's progress on
 * one LiveData stream. Both addAddress and updateAddress build a call with the stored access token
 * and pass it to send. send marks the result loading, runs the call on the io scheduler and posts
 * success or a wrapped error on the ui scheduler. Observers see loading, then success or error,
 * for each call. Overlapping calls all write to the same stream.
 */
package yc

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.videostore.overview.AddressResponseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.videostore.batchdetail.overview.AddShipmentAddressModel
import com.google.firebase.messaging.FirebaseMessaging
import data.DataManager
import errors.ApiError
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** The address form's model: saves a new address or changes one on the server. */
class BatchDetailsViewModel(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    private val addressResult = MutableLiveData<Resource<AddressResponseModel>>()

    fun addressLiveData(): LiveData<Resource<AddressResponseModel>> = addressResult

    fun addAddress(model: AddShipmentAddressModel) = send(dataManager.addAddress(dataManager.getAccessToken(), model))

    fun updateAddress(model: AddShipmentAddressModel, id: Int) =
        send(dataManager.updateAddress(dataManager.getAccessToken(), id, model))

    private fun send(call: Observable<AddressResponseModel>) {
        // Set before subscribing, so observers see loading even if the call fails at once.
        // Assigning value directly means send must be called on the main thread.
        addressResult.value = Resource.loading()
        // Added to the shared compositeDisposable, so clearing it drops the call and its
        // callbacks. Any failure, not only an HTTP one, is wrapped through RetrofitException.from
        // into an ApiError.
        compositeDisposable.add(
            call.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ addressResult.value = Resource.success(it) },
                    { addressResult.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }
}
