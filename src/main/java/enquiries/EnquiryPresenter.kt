/*
 * Saves an edited enquiry on behalf of a caretaker and returns the result to the view; it also
 * tells which tutor the enquiries belong to. getCurrentCelebrityId uses the caretaker's tutor id
 * only when it is above zero, so 0 falls back to the signed-in tutor's id. The whole enquiry is
 * serialized with Gson as the request body.
 */
package enquiries

import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.Gson
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Saves the changes to an enquiry. */
class EnquiryPresenter<V : EnquiryView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** The tutor whose enquiries these are: the one a caretaker acts for, else the signed-in tutor. */
    fun getCurrentCelebrityId() = dataManager.getCaretakerTutorId().takeIf { it > 0 } ?: getLoggedInUserId()

    /** The signed-in tutor's own id. */
    fun getLoggedInUserId() = dataManager.getTutorId()

    fun editEnquiry(enquiry: Enquiry, caretakerId: Int) {
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.editEnquiry(dataManager.getAccessToken(), enquiry.id, caretakerId, Gson().toJsonTree(enquiry).asJsonObject)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    // If the response carries no enquiry, the one that was sent is handed back
                    // instead.
                    mvpView?.returnEnquiry(it.data ?: enquiry)
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }
}
