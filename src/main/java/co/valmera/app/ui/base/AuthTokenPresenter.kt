/*
 * Refreshes the stored access token with a blocking call. On a 200 it saves the new token and
 * expiry, then calls onTokenRefreshed with the same bundle and tag. Any other status, or an
 * IOException, only calls setRefreshing(true).
 */
package co.valmera.app.ui.base

import android.os.Bundle
import co.valmera.app.data.model.base.AuthTokenModel
import mvp.MvpView
import data.DataManager
import java.io.IOException
import retrofit2.Response
import schedulers.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable

open class AuthTokenPresenter<V : MvpView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {


    override fun refreshToken(v: Bundle?, handlerTask: String?) {
        val call = dataManager.refreshAuthToken(getRefreshTokenBody())
        var response: Response<AuthTokenModel>
        try {
            // execute() runs the request on the calling thread and returns only when it completes.
            response = call.execute()
            if (response.code() == 200) {
                val model = response.body()

                dataManager.accessToken = model!!.authToken.token
                dataManager.setTokenExpiryTime(model.authToken.tokenExpiryTime)
                // Both values are stored first, so code triggered by this callback reads the new
                // token.
                onTokenRefreshed(v, handlerTask)
            } else {
                setRefreshing(true)
            }
        } catch (e: IOException) {
            setRefreshing(true)
        }
    }
}
