/*
 * Sends a profile section's edits to the server and checks an email beforehand, reporting both
 * results to the view. Both requests run on the io scheduler, return on the ui one and are held in
 * the shared composite disposable. Every outcome dismisses the progress dialog before it calls the
 * view. UploadFilesTask calls updateProfileSection only after all picked files are uploaded, and
 * calls onUploadFailed if one fails.
 */
package editprofile

import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Saves a profile section's fields and checks a new email before it is used. */
class EditUserProfileMvpPresenter<V : EditUserProfileView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Read from the data manager's stored values, with no request.
     */
    fun getMobileNumber(): String? = dataManager.getUserMobile()

    fun getEmail(): String? = dataManager.getUserEmail()

    /** Asks whether the email is already some user's; the answer goes to onEmailVerified. */
    fun verifyEmail(email: String?) {
        val body = JsonObject()
        // A null email is sent as a JSON null.
        body.addProperty("email", email)
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            dataManager.verifyEmail(dataManager.getAccessToken(), body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    // The email is passed back with the answer so the view knows which address it
                    // concerns.
                    mvpView?.onEmailVerified(email, it)
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    /** Saves the fields' values (files already uploaded, their values urls) for the user. */
    fun updateProfileSection(userId: Int, subSections: List<InfoItemModel>) {
        val fields = JsonArray()
        // Sub-sections without a key are left out. For example, of three fields where one has a
        // null key, two entries are sent.
        subSections.filter { it.key != null }.forEach {
            val field = JsonObject()
            field.addProperty("key", it.key)
            // Null values and payment method keys go out as JSON nulls.
            field.addProperty("value", it.value)
            field.addProperty("paymentMethodKey", it.paymentMethodKey)
            fields.add(field)
        }
        val body = JsonObject()
        body.add("fields", fields)
        // Unlike verifyEmail, this method does not show the progress dialog itself; both outcomes
        // dismiss one.
        compositeDisposable.add(
            dataManager.updateProfileSection(dataManager.getAccessToken(), userId, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    mvpView?.dismissProgressDialog()
                    mvpView?.onSaveComplete(it)
                }, {
                    mvpView?.dismissProgressDialog()
                    mvpView?.onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    fun onUploadFailed() {
        mvpView?.dismissProgressDialog()
        // Only a toast is shown, and no save request follows.
        mvpView?.showToastRes(co.valmera.app.R.string.error_uploading_file)
    }
}
