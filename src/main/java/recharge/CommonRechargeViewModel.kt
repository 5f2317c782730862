/*
 * Holds one live data per request, so the screen observes each credit type on its own: the header
 * with the remaining credits, the sms, email or live details, and each type's recharge result.
 * Every request goes through load. load posts loading, then either success with the picked part of
 * the answer or an error that wraps the failure; the results arrive on the ui scheduler. The
 * screen keeps its choices here between calls, and recharge reads the payment id, count and total
 * stored by the setters. Any type other than email or live is treated as sms.
 */
package recharge

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.credit.RechargeHeaderData
import co.valmera.app.data.model.liveClasses.FetchLiveStreamData
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.data.model.tabs.StudyMaterialTabModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import data.DataManager
import errors.ApiError
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import utils.AppConstants
import javax.inject.Inject

/**
 * The combined recharge screen's model: what is left of each credit type, the pricing of the
 * selected type, and the recharge once a payment went through.
 */
class CommonRechargeViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    private val rechargeHeaderLiveData = MutableLiveData<Resource<RechargeHeaderData>>()
    private val smsDetailsLiveData = MutableLiveData<Resource<SmsDetailsModel.SmsDetailsData>>()
    private val emailDetailsLiveData = MutableLiveData<Resource<SmsDetailsModel.SmsDetailsData>>()
    private val liveStreamDetailsLiveData = MutableLiveData<Resource<FetchLiveStreamData>>()
    private val smsRechargeLiveData = MutableLiveData<Resource<BaseResponseModel>>()
    private val emailRechargeLiveData = MutableLiveData<Resource<BaseResponseModel>>()
    private val liveStreamRechargeLiveData = MutableLiveData<Resource<BaseResponseModel>>()

    private var tabOneDetails: StudyMaterialTabModel? = null
    private var tabTwoDetails: StudyMaterialTabModel? = null
    private var tabThreeDetails: StudyMaterialTabModel? = null
    /**
     * Starts as sms until the screen sets another type.
     */
    private var preSelectedType = "sms"
    /**
     * Null until the screen chooses. fetchTypeDetails and recharge take their type as an argument
     * and do not read this field.
     */
    private var selectedType: String? = null
    /**
     * With rechargeCount and totalAmount, this is sent by recharge exactly as stored. All three
     * must be set before recharge, or it sends null, null and 0.
     */
    private var razorpayId: String? = null
    /**
     * Has no getter; only recharge reads it.
     */
    private var rechargeCount: Long? = null
    private var totalAmount = 0L

    fun getRechargeHeaderLiveData(): LiveData<Resource<RechargeHeaderData>> = rechargeHeaderLiveData
    fun getSmsDetailsLiveData(): LiveData<Resource<SmsDetailsModel.SmsDetailsData>> = smsDetailsLiveData
    fun getEmailDetailsLiveData(): LiveData<Resource<SmsDetailsModel.SmsDetailsData>> = emailDetailsLiveData
    fun getLiveStreamDetailsLiveData(): LiveData<Resource<FetchLiveStreamData>> = liveStreamDetailsLiveData
    fun getSmsRechargeLiveData(): LiveData<Resource<BaseResponseModel>> = smsRechargeLiveData
    fun getEmailRechargeLiveData(): LiveData<Resource<BaseResponseModel>> = emailRechargeLiveData
    fun getLiveStreamRechargeLiveData(): LiveData<Resource<BaseResponseModel>> = liveStreamRechargeLiveData

    fun getTabOneDetails() = tabOneDetails
    fun setTabOneDetails(tab: StudyMaterialTabModel?) { tabOneDetails = tab }
    fun getTabTwoDetails() = tabTwoDetails
    fun setTabTwoDetails(tab: StudyMaterialTabModel?) { tabTwoDetails = tab }
    fun getTabThreeDetails() = tabThreeDetails
    fun setTabThreeDetails(tab: StudyMaterialTabModel?) { tabThreeDetails = tab }
    fun getPreSelectedType() = preSelectedType
    fun setPreSelectedType(type: String) { preSelectedType = type }
    fun getSelectedType() = selectedType
    fun setSelectedType(type: String?) { selectedType = type }
    fun getRazorpayId() = razorpayId
    fun setRazorpayId(id: String?) { razorpayId = id }
    fun setRechargeCount(count: Long?) { rechargeCount = count }
    fun getTotalAmount() = totalAmount
    fun setTotalAmount(amount: Long) { totalAmount = amount }

    /**
     * May be null; shouldOpenHelpAndSupport then answers false, because a null isInternational
     * never equals 1.
     */
    fun getOrgDetails() = getOrganizationDetails()

    /** International organisations recharge through their support team. */
    fun shouldOpenHelpAndSupport() = getOrgDetails()?.isInternational == 1

    /** Only the tutor who owns the account may buy credits; a caretaker may not. */
    fun hasRechargePermission() =
        dataManager.getUserType() == AppConstants.UserType2.TUTOR.value && !dataManager.isCaretaker()

    /** The signed-in user as the session holds them. */
    fun getCurrentUser() = UserBaseModel().apply {
        // A new object is built on each call, so changing it does not change the session.
        id = dataManager.getUserId()
        name = dataManager.getUserName()
        type = dataManager.getUserType()
    }

    fun fetchRechargeHeader() {
        // The whole answer is posted, unlike the type details, which unwrap data.
        load(dataManager.fetchRechargeHeader(dataManager.getAccessToken()), rechargeHeaderLiveData) { it }
    }

    /** type is sms, email or live; the answer goes to that type's live data. */
    fun fetchTypeDetails(type: String?) {
        val token = dataManager.getAccessToken()
        // email and the default sms call the same details endpoint with a different type, so both
        // post SmsDetailsData. live has its own call and result type.
        when (type) {
            "email" -> load(dataManager.fetchSmsDetails(token, "email"), emailDetailsLiveData) { it.data }
            "live" -> load(dataManager.fetchLiveStreamDetails(token), liveStreamDetailsLiveData) { it.data }
            else -> load(dataManager.fetchSmsDetails(token, "sms"), smsDetailsLiveData) { it.data }
        }
    }

    /** Credits the paid recharge of the count for the total (in paise) under the payment id. */
    fun recharge(type: String?) {
        val body = JsonObject()
        body.addProperty("paymentId", razorpayId)
        body.addProperty("amount", totalAmount)
        body.addProperty("count", rechargeCount)
        // The result goes to the live data of the type. A null type both goes to the sms live data
        // and is sent as sms.
        val target = when (type) {
            "email" -> emailRechargeLiveData
            "live" -> liveStreamRechargeLiveData
            else -> smsRechargeLiveData
        }
        load(dataManager.recharge(dataManager.getAccessToken(), type ?: "sms", body), target) { it }
    }

    /**
     * pick extracts the part the live data holds from the raw answer. Success carries whatever
     * pick returns, null included.
     */
    private fun <R, T> load(call: Observable<R>, target: MutableLiveData<Resource<T>>, pick: (R) -> T?) {
        // Set synchronously before subscribing, so observers see loading first.
        // MutableLiveData.setValue must run on the main thread, so load has to be called there.
        target.value = Resource.loading()
        // Added to the shared disposables, so disposing them stops pending answers from being
        // posted.
        compositeDisposable.add(
            call.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ target.value = Resource.success(pick(it)) },
                    { target.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }
}
