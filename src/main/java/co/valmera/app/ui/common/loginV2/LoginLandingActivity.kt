/*
 * Decides on each start where the user goes next, reading the login mode and user type from
 * dataManager. The login button and the automatic case both open LoginBottomSheetActivity over
 * this screen, which stays underneath. Each home screen instead replaces it, because finish
 * follows every one of those launches.
 */
package co.valmera.app.ui.common.loginV2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import co.valmera.app.databinding.ActivityLoginLandingBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import utils.AppConstants

/**
 * The landing after a login, a logout or a sign-up: it shows the message it was opened with
 * (PARAM_SNACK_BAR, the server's word that it ended the session); a user who is not signed in, or
 * whose session so ended, gets the login sheet over it, a signed-in tutor, parent or student goes on
 * to their home, on the tab PARAM_TAB_NAME names.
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
        val binding = ActivityLoginLandingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Lets the user reopen the sheet after dismissing it, because this screen is not finished
        // in the sheet branch.
        binding.btLogin.setOnClickListener { startActivity(Intent(this, LoginBottomSheetActivity::class.java)) }
        val message = intent.getStringExtra("PARAM_SNACK_BAR")
        message?.let { showSnackbar(it) }
        // A message forces the sheet even for a logged-in user, and it is checked before the user
        // type. For example, a signed-in tutor opened with a PARAM_SNACK_BAR text sees the sheet,
        // not HomeActivity.
        if (message != null || dataManager.getLoginMode() != AppConstants.LoginMode.MODE_LOGGED_IN.type) {
            startActivity(Intent(this, LoginBottomSheetActivity::class.java))
        } else if (dataManager.getUserType() == AppConstants.UserType2.TUTOR.value) {
            startActivity(Intent(this, HomeActivity::class.java).putExtra("PARAM_TAB_NAME", intent.getStringExtra("PARAM_TAB_NAME")))
            finish()
        } else if (dataManager.getUserType() == AppConstants.UserType2.PARENT.value) {
            startActivity(Intent(this, ParentHomeActivity::class.java).putExtra("PARAM_TAB_NAME", intent.getStringExtra("PARAM_TAB_NAME")))
            finish()
        } else if (dataManager.getUserType() == AppConstants.UserType2.STUDENT.value) {
            startActivity(Intent(this, StudentHomeActivity::class.java).putExtra("PARAM_TAB_NAME", intent.getStringExtra("PARAM_TAB_NAME")))
            finish()
        }
    }
}
