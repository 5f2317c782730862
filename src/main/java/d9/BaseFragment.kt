/*
 * The base for fragments hosted by a BaseActivity. Most helpers pass straight to the host
 * activity, so they work only while the fragment is attached. It keeps flags a pager host uses to
 * load a page once and to know whether the page is shown. On view creation it runs setupViews for
 * fragments that implement ViewsSetup, then initViews.
 */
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
    /**
     * requireActivity throws IllegalStateException when the fragment is not attached. The cast
     * throws ClassCastException when the host is not a BaseActivity.
     */
    val baseActivity get() = requireActivity() as BaseActivity

    val vmFactory: ViewModelFactory get() = baseActivity.vmFactory

    fun getAppComponent(): AppComponent = baseActivity.getAppComponent()

    /**
     * Returns null when the configured id is not a whole number, unlike DataManager.getOrgId,
     * which throws.
     */
    fun getOrgId(): Int? = AppConfig.getOrgId().toIntOrNull()

    fun showToastRes(messageRes: Int) = baseActivity.showToastRes(messageRes)

    fun showSnackbarRes(messageRes: Int) = baseActivity.showSnackbarRes(messageRes)

    fun onError(message: String?) = baseActivity.onError(message)

    fun isInternetConnected() = baseActivity.isInternetConnected()

    fun hideKeyboard() = baseActivity.hideKeyboard()

    fun showToast(message: String?) = baseActivity.showToast(message)

    /**
     * Changed only through setDataLoaded; nothing here resets it when the view is destroyed.
     */
    private var dataLoaded = false

    /** Whether the fragment's data has been asked for once. */
    fun isDataLoaded() = dataLoaded

    fun setDataLoaded(loaded: Boolean) {
        dataLoaded = loaded
    }

    /** Asks for the fragment's data, as a pager does when the page is first shown. */
    open fun loadData() {}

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
        // initViews runs after setupViews, so a subclass can rely on the views that setupViews
        // filled.
        initViews(view)
    }

    /** The screen's progress dialog. */
    open fun showLoading() = baseActivity.showProgressDialog()

    open fun hideLoading() = baseActivity.dismissProgressDialog()

    // ---- batch details ----
    /** True while the fragment waits for its data; a pager host skips onBecomeVisible then. */
    var isLoading = false

    /** True once the fragment has loaded what it shows. */
    var isLoaded = false

    /** True while the fragment's page is the one shown (setPageVisible from Java). */
    var isPageVisible = false

    /** Sets up the fragment's views once they exist. */
    open fun initViews(view: View) {}

    /** Binds the views under root; a fragment's view binding already holds them, so nothing is left to do. */
    open fun setupBindings(root: ViewGroup) {}

    /** Called by a pager host when the fragment's page is shown. */
    open fun onBecomeVisible() {}

    fun showMessage(messageRes: Int) = showToastRes(messageRes)
}
