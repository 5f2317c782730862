/*
 * Builds a JSON body from the parent's name, mobile, email and the view's country ISO. For a new
 * parent it adds the student id; for an edit it adds the type. save shows a progress dialog and
 * runs the call on the io scheduler. On the ui scheduler it then dismisses the dialog and reports
 * either success or the error's message.
 */
package parentprofile

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Adds a parent to a student, or changes a parent's name and contact. */
class AddEditParentPresenter<V : AddEditParentView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun addParent(name: String, mobile: String, email: String, studentId: Int) {
        val body = parentBody(name, mobile, email)
        body.addProperty("studentId", studentId)
        // The student id goes in the body, while an update passes the parent id to updateParent as
        // a separate argument.
        save(dataManager.addParent(dataManager.getAccessToken(), body))
    }

    fun updateParent(name: String, mobile: String, email: String, parentId: Int, type: Int) {
        val body = parentBody(name, mobile, email)
        body.addProperty("type", type)
        save(dataManager.updateParent(dataManager.getAccessToken(), parentId, body))
    }

    private fun parentBody(name: String, mobile: String, email: String) = JsonObject().apply {
        addProperty("name", name)
        addProperty("mobile", mobile)
        addProperty("email", email)
        // The value is read from the view when the body is built, and it is null if no view is
        // attached.
        addProperty("countryISO", mvpView?.getCountryIso())
    }

    private fun save(call: Observable<BaseResponseModel>) {
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            call.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    mvpView?.onParentSaveSuccess()
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }
}
