/*
 * Picks the first screen from the stored login mode. A signed-in user waits for getOrgDetails,
 * whose completion arrives as onNavigateRequired and opens the login landing; anyone else goes to
 * the login sheet. Either way the splash finishes itself, so Back does not return to it.
 */
package co.valmera.app.ui.common.splash

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import utils.AppConstants

/**
 * The launcher. A user who is not signed in goes to the login; a signed-in one has the
 * organisation synced first and then goes on to their home.
 */
class KSplashActivity : BaseActivity() {
    private lateinit var viewModel: BaseViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        viewModel = ViewModelProvider(this, vmFactory)[BaseViewModel::class.java]
        // Any mode other than MODE_LOGGED_IN, including an unset one, counts as signed out.
        if (dataManager.getLoginMode() == AppConstants.LoginMode.MODE_LOGGED_IN.type) {
            // No screen is opened here; navigation waits for onNavigateRequired.
            viewModel.getOrgDetails(true)
        } else {
            openLogin()
        }
    }

    /** The org details sync is complete. */
    override fun onNavigateRequired() {
        openNext()
    }

    private fun openNext() {
        startActivity(LoginLandingActivity.createIntent(this))
        finish()
    }

    /** A user who is not signed in goes straight to the login sheet. */
    private fun openLogin() {
        startActivity(Intent(this, LoginBottomSheetActivity::class.java))
        finish()
    }
}
