/*
 * Fills the profile tab from the host activity's data manager. The title comes from the tab-name
 * argument, or from the user's name when that argument is missing or empty. The text lists the
 * mobile and the email on separate lines. Updates can come before or after the view is created, so
 * each one touches the binding only once it is initialized.
 */
package profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.databinding.FragmentHomeTextBinding
import co.valmera.app.ui.base.BaseActivity
import d9.BaseFragment

/** The tutor home's profile tab: the signed-in user's name and contacts. */
class ProfileFragment : BaseFragment() {
    /** A home that hosts the profile tab. */
    interface ProfileListener

    private lateinit var binding: FragmentHomeTextBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentHomeTextBinding.inflate(inflater, container, false)
        // Assumes the host activity is a BaseActivity, since the data manager is taken from it.
        val dataManager = (requireActivity() as BaseActivity).dataManager
        binding.title.text = arguments?.getString(ARG_TAB_NAME).takeUnless { it.isNullOrEmpty() } ?: dataManager.getUserName()
        // listOfNotNull drops a missing contact, so a single contact shows with no blank line.
        binding.text.text = listOfNotNull(dataManager.getUserMobile(), dataManager.getUserEmail()).joinToString("\n")
        return binding.root
    }

    fun updateTabName(tabName: String) {
        // Kept in the arguments so a view created later still shows the new name.
        arguments?.putString(ARG_TAB_NAME, tabName)
        if (::binding.isInitialized) binding.title.text = tabName
    }

    /** Shows or hides the contacts, as the feature switch on the profile says. */
    fun updateFeatureStatus(status: Boolean) {
        // Before the view exists nothing is stored, so a switch sent that early is not applied
        // later.
        if (::binding.isInitialized) binding.text.visibility = if (status) View.VISIBLE else View.GONE
    }

    companion object {
        private const val ARG_TAB_NAME = "PARAM_TAB_NAME"

        @JvmStatic
        fun newInstance(userId: Int?, tabName: String) = ProfileFragment().apply {
            arguments = Bundle().apply {
                // A null user id is stored as -1.
                putInt("EXTRA_USER_ID", userId ?: -1)
                putString(ARG_TAB_NAME, tabName)
            }
        }
    }
}
