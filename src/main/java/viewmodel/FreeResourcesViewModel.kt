/*
 * Backs the free resources hub. Its three tab fields start as study material, videos and tests
 * with localised titles, and the screen may replace them. tags keeps the filter's chosen tags
 * between openings of the picker. fetchVideo and toggleFilter each publish loading, then success
 * or error, through a MutableLiveData the screen observes. Their requests are held in
 * compositeDisposable, so clearing the model cancels them.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.batch.list.ResourceStatusModel
import co.valmera.app.data.model.tabs.StudyMaterialTabModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import com.google.firebase.messaging.FirebaseMessaging
import data.DataManager
import errors.ApiError
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The free resources hub's model: its tabs (study material, videos, tests unless a deeplink names
 * others), the tags of its filter, and the status of a video before it plays.
 */
class FreeResourcesViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    var toolbarTitle: String? = null
    var source: String? = null
    /**
     * The tab titles are read from resources once, when the model is built. The first value of
     * each tab is a fixed key, studyMaterial, video or test.
     */
    var firstTab: StudyMaterialTabModel? = StudyMaterialTabModel("studyMaterial", application.getString(R.string.view_pager_free_resource_study_material))
    var secondTab: StudyMaterialTabModel? = StudyMaterialTabModel("video", application.getString(R.string.view_pager_free_resource_videos))
    var thirdTab: StudyMaterialTabModel? = StudyMaterialTabModel("test", application.getString(R.string.view_pager_free_resource_tests))
    var showCategory = true
    /**
     * A val fixed at true, so the filter is offered in every case.
     */
    val isFilterEnabled = true

    /** The filter's tags as last picked; null until they are first loaded. */
    var tags: ArrayList<NameId>? = null

    /**
     * Public and mutable so the screen can observe it. Its value moves through loading to success
     * or error for the last video asked about.
     */
    val resourceStatus = MutableLiveData<Resource<ResourceStatusModel>>()
    val tagList = MutableLiveData<Resource<ArrayList<NameId>>>()

    /**
     * Built fresh from the stored user data on each call. id, name and mobile are the only fields
     * it sets.
     */
    fun getUserFromPrefs() = UserBaseModel().apply {
        id = dataManager.getUserId()
        name = dataManager.getUserName()
        mobile = dataManager.getUserMobile()
    }

    /** Asks the server whether the video may play now; the answer carries its key. */
    fun fetchVideo(videoId: String, orgId: Int) {
        // Observers see loading first. An earlier request still running may post its own answer
        // after this one starts.
        resourceStatus.value = Resource.loading()
        compositeDisposable.add(
            dataManager.fetchFreeVideoStatus(dataManager.getAccessToken(), videoId, orgId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ resourceStatus.value = Resource.success(it) },
                    { resourceStatus.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }

    /** Loads the filter's tags; the screen opens the tag picker when they arrive. */
    fun toggleFilter() {
        tagList.value = Resource.loading()
        // A null data list becomes an empty one, so success always carries a list the picker can
        // show, even if it is empty. Errors are wrapped in ApiError.
        compositeDisposable.add(
            dataManager.fetchFreeResourceTags(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ tagList.value = Resource.success(it.data ?: arrayListOf()) },
                    { tagList.value = Resource.error(ApiError(RetrofitException.from(it))) })
        )
    }
}
