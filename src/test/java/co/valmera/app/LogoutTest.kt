package co.valmera.app

import android.content.Intent
import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.settings.SettingsActivity
import com.google.android.material.snackbar.Snackbar
import events.LogoutEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import utils.AppConstants

@RunWith(RobolectricTestRunner::class)
class LogoutTest : AppTest() {

    @Test
    fun logoutEventEndsTheSessionAndReturnsToLogin() {
        signIn(1)
        val landing = launch<LoginLandingActivity>(LoginLandingActivity.createIntent(app))
        app.getLogoutBus().send(LogoutEvent())
        val settings = nextStarted(landing)!!
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        assertEquals(true, settings.hasExtra("PARAM_LOG_OUT"))
        val screen = launch<SettingsActivity>(settings)
        waitUntil { screen.isFinishing }
        assertEquals(AppConstants.LoginMode.MODE_LOGGED_OUT.type, dataManager.getLoginMode())
        assertNull(dataManager.getAccessToken())
        val back = launch<LoginLandingActivity>(nextStarted(screen)!!)
        assertEquals(LoginBottomSheetActivity::class.java.name, nextStarted(back)!!.component!!.className)
    }

    @Test
    fun landingShowsTheMessageItWasOpenedWith() {
        val landing = launch<LoginLandingActivity>(LoginLandingActivity.createFreshIntent(app)
            .putExtra("PARAM_SNACK_BAR", "You are signed in on another device"))
        val text = landing.findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("You are signed in on another device", text!!.text.toString())
    }
}
