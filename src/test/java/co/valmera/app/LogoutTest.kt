/*
 * Checks two ways a signed-in tutor ends up back at login. A LogoutEvent on the app's logout bus
 * makes the landing screen start SettingsActivity with PARAM_LOG_OUT. That screen finishes after
 * setting the login mode to logged-out and clearing the access token, and the screen it starts
 * leads on to the login bottom sheet. When the server hands the session to another sign-in,
 * HomeActivity sends the user to the landing screen, which shows the server's message in a
 * snackbar.
 */
package co.valmera.app

import android.content.Intent
import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.settings.SettingsActivity
import co.valmera.app.ui.tutor.home.HomeActivity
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
        // The event itself opens no screen; what follows is the intent the landing screen started
        // in response.
        val settings = nextStarted(landing)!!
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        assertEquals(true, settings.hasExtra("PARAM_LOG_OUT"))
        val screen = launch<SettingsActivity>(settings)
        waitUntil { screen.isFinishing }
        assertEquals(AppConstants.LoginMode.MODE_LOGGED_OUT.type, dataManager.getLoginMode())
        assertNull(dataManager.getAccessToken())
        // The screen SettingsActivity opens after logging out is a landing screen, which in turn
        // opens the login sheet.
        val back = launch<LoginLandingActivity>(nextStarted(screen)!!)
        assertEquals(LoginBottomSheetActivity::class.java.name, nextStarted(back)!!.component!!.className)
    }

    @Test
    fun sessionTakenOverElsewhereReturnsToLoginWithTheServersMessage() {
        signIn(1)
        Thread.sleep(2)
        server.session(1)
        val home = launch<HomeActivity>(Intent(app, HomeActivity::class.java))
        var next: Intent? = null
        // The assignment inside the wait keeps the last intent HomeActivity started, so the same
        // intent can be launched once the wait ends.
        waitUntil { next = nextStarted(home); next?.component?.className == LoginLandingActivity::class.java.name }
        val landing = launch<LoginLandingActivity>(next!!)
        val text = landing.findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("You signed in on another device", text!!.text.toString())
        assertEquals(LoginBottomSheetActivity::class.java.name, nextStarted(landing)!!.component!!.className)
    }
}
