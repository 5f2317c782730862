/*
 * Holds the state behind a tutor's sign-ups screen and runs its network calls: paged sign-up
 * lists, the batch list, adding students to one or many batches, and revealing a student's mobile
 * number. Each public action posts a loading Resource, subscribes to a DataManager call on the io
 * scheduler, and publishes success or error on its own LiveData from the ui scheduler. Every
 * failure except the mobile lookup saves the call's arguments in a Bundle and passes it to
 * handleError with a string tag. onTokenRefreshed uses that tag to call the same method again.
 * Sign-up paging depends on skipCount, hasMore and loading, which fetchSignUps and resetPagination
 * update.
 */
package co.valmera.app.ui.tutor.signups

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.batch.list.BatchBaseListModel
import co.valmera.app.data.model.signups.SignUpsModel
import co.valmera.app.data.model.signups.SignUpsStudentModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModelHelper
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import errors.ApiErrorWrapper
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import utils.AppConstants
import utils.ShareHelper
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import data.DataManager
import javax.inject.Inject

class SignUpsViewModel @Inject constructor(
    private val base: BaseViewModel,
    val dataManager: DataManager,
    private val compositeDisposable: CompositeDisposable,
    private val schedulerProvider: SchedulerProvider
) : ViewModel(),
    BaseViewModelHelper by base{

    companion object

    private val signUpsLiveData = MutableLiveData<Resource<Triple<Boolean, Boolean, SignUpsModel?>>>() //Triple: toClear, search, response
    private val batchListLiveData = MutableLiveData<Resource<BatchBaseListModel>>()
    private val addSingleBatchLiveData = MutableLiveData<Resource<String>>()
    private val addMultipleBatchLiveData = MutableLiveData<Resource<String>>()
    private val studentUpdateLiveData = MutableLiveData<Resource<Pair<Int,SignUpsStudentModel>>>()
    /**
     * Passed as the last argument of every getSignUps call; no code path changes it.
     */
    private val signUpsType = 1
    /**
     * Offset for the next unsearched sign-up page, in steps of 20; cleared only by
     * resetPagination.
     */
    private var skipCount = 0
    private var hasMore = true
    /**
     * Set true when fetchSignUps starts and false in both its success and error branches, so
     * isLoading reports whether a sign-up request is in flight.
     */
    private var loading = false

    fun getAddMultipleBatchResult(): LiveData<Resource<String>> {
        return addMultipleBatchLiveData
    }

    fun getAddSingleBatchResult(): LiveData<Resource<String>> {
        return addSingleBatchLiveData
    }

    fun getBatchListResult(): LiveData<Resource<BatchBaseListModel>> {
        return batchListLiveData
    }

    fun getStudentUpdateResult(): LiveData<Resource<Pair<Int,SignUpsStudentModel>>> {
        return studentUpdateLiveData
    }

    fun getSignUpsResult(): LiveData<Resource<Triple<Boolean, Boolean, SignUpsModel?>>> {
        return signUpsLiveData
    }

    fun isHasMore(): Boolean {
        return hasMore
    }

    fun isLoading(): Boolean {
        return loading
    }

    fun addMultipleStudentsInMultipleBatches(newStudents: Int, isAllSelected: Boolean, selected: ArrayList<Int>?, unSelected: ArrayList<Int>?, batchIds: ArrayList<Int>?) {
        // The loading state is posted, which is safe off the main thread; the callbacks below
        // assign value directly because observeOn delivers them on the ui scheduler.
        addMultipleBatchLiveData.postValue(Resource.loading())
        compositeDisposable.add(
            dataManager.addStudentsToBatches(dataManager.getAccessToken(), buildMultipleBatchRequest(newStudents,isAllSelected,selected,unSelected,batchIds))
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    addMultipleBatchLiveData.value = Resource.success(it.message)
                }, {
                    // Saves every argument under fixed keys so that onTokenRefreshed can rebuild
                    // the same call when this tag comes back.
                    val bundle = Bundle().apply {
                        putInt("PARAM_NEW_STUDENTS", newStudents)
                        putBoolean("PARAM_IS_ALL_SELECTED", isAllSelected)
                        putIntegerArrayList("PARAM_SELECTED_IDS", selected)
                        putIntegerArrayList("PARAM_UNSELECTED_IDS", unSelected)
                        putIntegerArrayList("PARAM_SELECTED_BATCH_IDS", batchIds)
                    }
                    handleError(it as? RetrofitException, bundle, "API_ADD_MULITPLE_STUDENT_IN_MULTIPLE_BATCH")
                    addMultipleBatchLiveData.value = Resource.error(ApiErrorWrapper(it as? RetrofitException))
                })
        )
    }

    fun addMultipleStudentsInSingleBatch(newStudents: Int, selected: ArrayList<Int>?, batchId: Int) {
        addSingleBatchLiveData.postValue(Resource.loading())
        compositeDisposable.add(
            dataManager.addStudentsToBatches(dataManager.getAccessToken(), buildSingleBatchRequest(newStudents, selected, batchId))
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    addSingleBatchLiveData.value = Resource.success(it.message)
                }, {
                    val bundle = Bundle().apply {
                        putInt("PARAM_NEW_STUDENTS", newStudents)
                        putIntegerArrayList("PARAM_SELECTED_IDS", selected)
                        // Stored as a single Int here, while the multiple-batch path stores an
                        // Integer list under the same key; each retry branch reads the type its
                        // own tag wrote.
                        putInt("PARAM_SELECTED_BATCH_IDS", batchId)
                    }
                    handleError(it as? RetrofitException, bundle, "API_ADD_MULITPLE_STUDENT_IN_SINGLE_BATCH")
                    addSingleBatchLiveData.value = Resource.error(ApiErrorWrapper(it as? RetrofitException))
                })
        )
    }

    /**
     * Each case must use the exact tag string given to handleError in the matching method. A tag
     * with no case, or a null bundle, leads to no retry.
     */
    override fun onTokenRefreshed(bundle: Bundle?, apiTag: String?) {
        when(apiTag){
            "BATCH_LIST_API" -> fetchBatchList()
            "API_ADD_MULITPLE_STUDENT_IN_SINGLE_BATCH" -> bundle?.run {
                addMultipleStudentsInSingleBatch(getInt("PARAM_NEW_STUDENTS"),getIntegerArrayList("PARAM_SELECTED_IDS"),getInt(
                    "PARAM_SELECTED_BATCH_IDS"))
            }
            "API_ADD_MULITPLE_STUDENT_IN_MULTIPLE_BATCH" -> bundle?.run {
                addMultipleStudentsInMultipleBatches(getInt("PARAM_NEW_STUDENTS"),getBoolean("PARAM_IS_ALL_SELECTED"),getIntegerArrayList(
                    "PARAM_SELECTED_IDS"),getIntegerArrayList("PARAM_UNSELECTED_IDS"),getIntegerArrayList("PARAM_SELECTED_BATCH_IDS"))
            }
            "API_SIGN_UPS" -> bundle?.run {
                // On token refresh the retry passes the saved type, so the "type == 1" filter is
                // kept when the failed call used type 1.
                fetchSignUps(getBoolean("PARAM_TO_CLEAR"),getInt("PARAM_TYPE"),getString("PARAM_SEARCH_QUERY"))
            }
        }
    }

    /**
     * A null list becomes an empty JSON array, so all five keys are always present. Example:
     * selected [3,5], unSelected null, batchIds [9] gives selected [3,5], unSelected [], batchIds
     * [9].
     */
    fun buildMultipleBatchRequest(newStudents: Int, isAllSelected: Boolean, selected: ArrayList<Int>?, unSelected: ArrayList<Int>?, batchIds: ArrayList<Int>?): JsonObject{
        val requestBuilder = JsonObject()
        requestBuilder.addProperty("newStudents",newStudents)
        requestBuilder.addProperty("isAllSelected",isAllSelected)
        val selectedArray = JsonArray()
        selected?.forEach {
            selectedArray.add(it)
        }
        requestBuilder.add("selected",selectedArray)
        val unSelectedArray = JsonArray()
        unSelected?.forEach {
            unSelectedArray.add(it)
        }
        requestBuilder.add("unSelected",unSelectedArray)
        val batchIdsArray = JsonArray()
        batchIds?.forEach {
            batchIdsArray.add(it)
        }
        requestBuilder.add("batchIds",batchIdsArray)
        return requestBuilder
    }

    /**
     * Uses the same body shape as the multiple-batch request, with isAllSelected fixed to false,
     * an empty unSelected array and a one-element batchIds array.
     */
    fun buildSingleBatchRequest(newStudents: Int, selected: ArrayList<Int>?, batchId: Int): JsonObject{
        val requestBuilder = JsonObject()
        requestBuilder.addProperty("newStudents",newStudents)
        requestBuilder.addProperty("isAllSelected",false)
        val selectedArray = JsonArray()
        selected?.forEach {
            selectedArray.add(it)
        }
        requestBuilder.add("selected",selectedArray)
        requestBuilder.add("unSelected",JsonArray())
        val batchIdsArray = JsonArray()
        batchIdsArray.add(batchId)
        requestBuilder.add("batchIds",batchIdsArray)
        return requestBuilder
    }

    fun fetchBatchList(){
        batchListLiveData.postValue(Resource.loading())
        compositeDisposable.add(
            dataManager.getBatchesList(dataManager.getAccessToken(), AppConstants.Permission.CAN_MANAGE_STUDENTS.value, ShareHelper.ShareType.OFFLINE.value)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    batchListLiveData.value = Resource.success(it)
                }, {
                    // No bundle is saved because fetchBatchList takes no arguments; the retry
                    // simply calls it again.
                    handleError(it as? RetrofitException, null, "BATCH_LIST_API")
                    batchListLiveData.value = Resource.error(ApiErrorWrapper(it as? RetrofitException))
                })
        )
    }

    fun fetchSignUps(toClear: Boolean, type: Int,search: String?){
        signUpsLiveData.postValue(Resource.loading())
        loading = true
        // Reset runs before the request is built, so a clearing fetch reads skipCount as 0 and
        // asks for the first page.
        if (toClear) resetPagination()
        compositeDisposable.add(
            dataManager.getSignUps(dataManager.getAccessToken(),
                if (type == 1) 1 else null,
                if(search.isNullOrEmpty()) 20 else null,
                if(search.isNullOrEmpty()) skipCount else null,
                search,
                signUpsType
            )
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    loading = false
                    // A full page of 20 or more rows means more may follow: the offset advances by
                    // 20 and hasMore stays true. Example: 20 rows take skipCount from 0 to 20; a
                    // next page of 7 rows sets hasMore false and leaves skipCount at 20. A null
                    // list leaves both unchanged. This update also runs when a search was sent.
                    it?.signUps?.usersList?.let {students->
                        if (students.size >= 20){
                            hasMore = true
                            skipCount += 20
                        }else{
                            hasMore = false
                        }
                    }
                    // toClear and the search flag are sent back with the response so the observer
                    // can tell a fresh list from an appended page.
                    signUpsLiveData.value = Resource.success(Triple(toClear,search != null,it))
                }, {
                    loading = false
                    val bundle = Bundle().apply {
                        putBoolean("PARAM_TO_CLEAR", toClear)
                        putInt("PARAM_TYPE", type)
                        putString("PARAM_SEARCH_QUERY", search)
                    }
                    handleError(it as? RetrofitException, bundle, "API_SIGN_UPS")
                    signUpsLiveData.value = Resource.error(ApiErrorWrapper(it as? RetrofitException))
                })
        )
    }

    /**
     * type is not used in the request; it comes back unchanged in the Pair so the observer knows
     * what the reveal was for.
     */
    fun fetchUnmaskedMobile(type: Int, signUpsStudentModel: SignUpsStudentModel){
        studentUpdateLiveData.postValue(Resource.loading())
        compositeDisposable.add(
            dataManager.getUnmaskedUserDetails(dataManager.getAccessToken(), signUpsStudentModel.id)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    // Changes the caller's model object in place. A response without maskedData
                    // sets unMaskedMobile to null.
                    signUpsStudentModel.unMaskedMobile = it?.maskedData?.mobile
                    studentUpdateLiveData.value = Resource.success(Pair(type,signUpsStudentModel))
                }, {
                    // handleError gets no bundle or tag here, so onTokenRefreshed has no case that
                    // repeats this call.
                    handleError(it as? RetrofitException)
                    studentUpdateLiveData.value = Resource.error(ApiErrorWrapper(it as? RetrofitException))
                })
        )
    }

    /**
     * Called by fetchSignUps when toClear is true. After this, the next unsearched fetch starts
     * again at offset 0 and isHasMore reports true.
     */
    fun resetPagination(){
        skipCount = 0
        hasMore = true
    }

    enum class ContactAction(){
        ADD_TO_ENQUIRY,
        CALL,
        SMS
    }
}
