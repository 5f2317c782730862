/*
 * Shows the settings screen with a logout button. When opened with the PARAM_LOG_OUT extra, it
 * starts the view model's refresh on the first resume.
 */
package co.valmera.app.ui.common.settings

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.databinding.ActivitySettingsBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BaseViewModel

/**
 * The app's settings. Opened with PARAM_LOG_OUT when the session has ended: the user is logged
 * out and the app goes back to the login.
 */
class SettingsActivity : BaseActivity() {
    private lateinit var viewModel: BaseViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The view model comes from the shared factory and is scoped to this activity.
        viewModel = ViewModelProvider(this, vmFactory)[BaseViewModel::class.java]
        binding.btLogout.setOnClickListener { viewModel.onLoginComplete(false, true) }
    }

    /** The logout runs once the screen listens to the session events it sends. */
    override fun onResume() {
        super.onResume()
        // logoutHandled is set before the call and never cleared here, so a later resume of the
        // screen does not start it again.
        if (intent.hasExtra("PARAM_LOG_OUT") && !logoutHandled) {
            logoutHandled = true
            viewModel.setRefreshing(true)
        }
    }
}
