package d9

import android.os.Bundle
import android.view.View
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

    fun showToast(message: String?) = baseActivity.showToast(message)

    private var dataLoaded = false

    /** Whether the fragment's data has been asked for once. */
    fun isDataLoaded() = dataLoaded

    fun setDataLoaded(loaded: Boolean) {
        dataLoaded = loaded
    }

    /** The page a pager shows now (a pager hides the menus of the pages it does not show). */
    val isFragmentVisible get() = isMenuVisible

    /**
     * A fragment whose views are filled by setupViews once they are made. (An interface, as some
     * fragments take a nullable view for their own setupViews.)
     */
    interface ViewsSetup {
        fun setupViews(view: View)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (this as? ViewsSetup)?.setupViews(view)
    }

    /** The screen's progress dialog. */
    open fun showLoading() = baseActivity.showProgressDialog()

    open fun hideLoading() = baseActivity.dismissPermissionDialog()
}
