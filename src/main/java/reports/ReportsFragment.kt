/*
 * Shows the reports tab's title and one line of organisation totals. onCreateView builds the view
 * and calls refreshReports, which can be called again later to redraw. refreshReports reads the
 * organisation details JSON that the host activity's data manager keeps, and formats the student,
 * sign-up and study material counts into the text.
 */
package reports

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.databinding.FragmentHomeTextBinding
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.Gson
import d9.BaseFragment

/** The tutor home's reports tab: the organisation's totals as its details give them. */
class ReportsFragment : BaseFragment() {
    private lateinit var binding: FragmentHomeTextBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentHomeTextBinding.inflate(inflater, container, false)
        binding.title.setText(R.string.reports)
        refreshReports()
        return binding.root
    }

    fun refreshReports() {
        // Before onCreateView there is no view to fill, so an early call does nothing.
        if (!::binding.isInitialized) return
        // Null or empty stored JSON gives no details, so each total shows 0. The host must be a
        // BaseActivity.
        val org = (requireActivity() as BaseActivity).dataManager.getOrgDetailsJson()?.takeIf { it.isNotEmpty() }
            ?.let { Gson().fromJson(it, OrganizationDetails::class.java) }
        binding.text.text = getString(R.string.reports_totals, org?.totalStudents ?: 0, org?.totalSignedUp ?: 0, org?.totalStudyMaterial ?: 0)
    }

    companion object {
        @JvmStatic
        fun newInstance() = ReportsFragment()
    }
}
