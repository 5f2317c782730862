package co.valmera.app.ui.common.loginV2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/**
 * The landing after the launcher, a logout or a sign-up: it shows the message it was opened with
 * (PARAM_SNACK_BAR) and leads on to the login.
 */
class LoginLandingActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context) = Intent(context, LoginLandingActivity::class.java)

        /** The landing on a fresh task: every screen before it is closed. */
        fun createFreshIntent(context: Context) = createIntent(context)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_landing)
        intent.getStringExtra("PARAM_SNACK_BAR")?.let { showSnackbar(it) }
    }
}
