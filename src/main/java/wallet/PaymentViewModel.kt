/*
 * Wraps the wallet calls of the payment flow. Each call posts loading first, then a Resource with
 * the answer or an ApiError. fetchWalletBalance reads what the wallet holds. addMoneyAndPay opens
 * an order for the shortfall and posts its id and paise amount. checkOrderStatus reads an order,
 * and payViaWallet spends the balance. None of these calls starts another, so the screen sequences
 * them.
 */
package wallet

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.wallet.PaymentOrderModel
import co.valmera.app.data.model.wallet.WalletBalanceModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import data.DataManager
import errors.ApiError
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject
import kotlin.math.roundToLong

/**
 * Paying for credits from the wallet: its balance, a top-up order for what is short, the order's
 * status after the payment screen, and the purchase from the wallet.
 */
class PaymentViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    private val walletBalanceLiveData = MutableLiveData<Resource<WalletBalanceModel>>()
    private val paymentCartLiveData = MutableLiveData<Resource<Pair<String, Long>>>()
    private val orderStatusLiveData = MutableLiveData<Resource<PaymentOrderModel>>()
    private val walletRechargeLiveData = MutableLiveData<Resource<BaseResponseModel>>()
    /**
     * Progress percentage for the order check: 50 while it runs, 100 once it answers.
     */
    private val progressLiveData = MutableLiveData<Int>()

    fun getWalletBalanceLiveData(): LiveData<Resource<WalletBalanceModel>> = walletBalanceLiveData

    /** The order to pay online: its id and the amount in paise. */
    fun getPaymentCartLiveData(): LiveData<Resource<Pair<String, Long>>> = paymentCartLiveData
    fun getOrderStatusLiveData(): LiveData<Resource<PaymentOrderModel>> = orderStatusLiveData
    fun getWalletRechargeLiveData(): LiveData<Resource<BaseResponseModel>> = walletRechargeLiveData
    fun getProgressLiveData(): LiveData<Int> = progressLiveData

    fun fetchWalletBalance() {
        walletBalanceLiveData.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchWalletBalance(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ walletBalanceLiveData.value = Resource.success(it.data) },
                    { walletBalanceLiveData.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }

    /** Opens an order for the rupees the wallet is short of; the balance is what it holds now. */
    fun addMoneyAndPay(balance: Double, amount: Double) {
        val body = JsonObject()
        // Rupees become whole paise with rounding, so float error does not drop a paisa: 149.99
        // times 100 gives 14998.999…, which is sent as 14999. The balance goes unchanged, as the
        // rupee double.
        body.addProperty("amount", (amount * 100).roundToLong())
        body.addProperty("balance", balance)
        paymentCartLiveData.value = Resource.loading()
        // A response without data still posts success, as an empty order id with amount 0.
        compositeDisposable.add(
            dataManager.createWalletOrder(dataManager.getAccessToken(), body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ paymentCartLiveData.value = Resource.success(Pair(it.data?.orderId.orEmpty(), it.data?.amount ?: 0L)) },
                    { paymentCartLiveData.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }

    fun checkOrderStatus(orderId: String) {
        orderStatusLiveData.value = Resource.loading()
        // Progress reaches 50 when the check starts. Only a successful answer moves it to 100, so
        // after a failure it stays at 50.
        progressLiveData.value = 50
        compositeDisposable.add(
            dataManager.fetchOrderStatus(dataManager.getAccessToken(), orderId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    progressLiveData.value = 100
                    orderStatusLiveData.value = Resource.success(it.data)
                }, { orderStatusLiveData.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }

    /** Buys count credits of the type for amount paise from the wallet. */
    fun payViaWallet(amount: Long, count: Long, typeId: Int) {
        // The amount is already in paise and goes unchanged, unlike addMoneyAndPay, which converts
        // from rupees.
        val body = JsonObject()
        body.addProperty("amount", amount)
        body.addProperty("count", count)
        body.addProperty("typeId", typeId)
        // The whole response is posted, not just its data, so the caller reads the outcome from
        // the base response.
        walletRechargeLiveData.value = Resource.loading()
        compositeDisposable.add(
            dataManager.payViaWallet(dataManager.getAccessToken(), body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ walletRechargeLiveData.value = Resource.success(it) },
                    { walletRechargeLiveData.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }
}
