package d9

import androidx.fragment.app.Fragment
import co.valmera.app.ui.base.BaseActivity
import component.AppComponent
import config.AppConfig
import mvp.ViewModelFactory

/** Base of the app's fragments: the host screen's component, messages and checks. */
open class BaseFragment : Fragment() {
    private val baseActivity get() = requireActivity() as BaseActivity

    val vmFactory: ViewModelFactory get() = baseActivity.vmFactory

    fun getAppComponent(): AppComponent = baseActivity.getAppComponent()

    fun getOrgId(): Int? = AppConfig.getOrgId().toIntOrNull()

    fun showToastRes(messageRes: Int) = baseActivity.showToastRes(messageRes)

    fun showSnackbarRes(messageRes: Int) = baseActivity.showSnackbarRes(messageRes)

    fun onError(message: String?) = baseActivity.onError(message)

    fun isInternetConnected() = baseActivity.isInternetConnected()

    fun hideKeyboard() = baseActivity.hideKeyboard()
}
