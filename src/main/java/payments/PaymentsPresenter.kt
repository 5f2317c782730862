package payments

import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import mvp.MvpView
import schedulers.SchedulerProvider
import utils.AppConstants

/**
 * The fee payments hub: which tutors' fees the signed-in user may see, the tutor picked to "view
 * as" (kept between visits), and who is signed in.
 */
class PaymentsPresenter<V : MvpView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** Answers showTutors, then hideProgress, which builds the hub's pages. */
    fun fetchTutors() {
        (mvpView as? PaymentsView)?.showProgressDialog()
        compositeDisposable.add(
            dataManager.fetchFeeTutors(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    (mvpView as? PaymentsView)?.dismissPermissionDialog()
                    (mvpView as? PaymentsView)?.showTutors(it)
                    (mvpView as? PaymentsView)?.hideProgress()
                }, {
                    (mvpView as? PaymentsView)?.dismissPermissionDialog()
                    (mvpView as? PaymentsView)?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    fun getSavedTutorId() = dataManager.getPaymentsTutorId()

    fun saveTutorId(tutorId: Int) = dataManager.setPaymentsTutorId(tutorId)

    fun getLoggedInTutorId() = dataManager.getTutorId()

    /** The tutor whose fees the pages load; -1 for the signed-in tutor's own. */
    fun setActiveTutorId(tutorId: Int) = dataManager.setCaretakerTutorId(tutorId)

    fun isTutorLogin() = dataManager.getUserType() == AppConstants.UserType2.TUTOR.value

    fun isStudentLogin() = dataManager.getUserType() == AppConstants.UserType2.STUDENT.value

    fun isParentLogin() = dataManager.getUserType() == AppConstants.UserType2.PARENT.value

    fun getHelpVideos(): ArrayList<HelpVideoData>? = dataManager.getHelpVideos()

    fun updateFeeFilter(filterId: Int) = dataManager.setFeeFilter(filterId)
}
