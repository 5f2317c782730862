package d9

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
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

    // ---- batch details ----
    /** True while the fragment waits for its data; a pager host skips onBecomeVisible then. */
    var isLoading = false

    /** True once the fragment has loaded what it shows. */
    var isLoaded = false

    /** True while the fragment's page is the one shown (setPageVisible from Java). */
    var isPageVisible = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    /** Sets up the fragment's views once they exist. */
    open fun initViews(view: View) {}

    /** Binds the views under root; a fragment's view binding already holds them, so nothing is left to do. */
    open fun setupBindings(root: ViewGroup) {}

    /** Called by a pager host when the fragment's page is shown. */
    open fun onBecomeVisible() {}

    fun showMessage(messageRes: Int) = showToastRes(messageRes)
}
