/*
 * Drives the splash screen with a session already stored and checks what it does with that
 * session. The test server's request counts and the data manager's stored values are read only
 * after the splash finishes. A valid session fetches the organisation details and goes on to the
 * login landing screen. A refused access token is refreshed once and the details call is sent
 * again. A refresh the server does not accept ends in a logout.
 */
package co.valmera.app

import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import server.StandInServer
import utils.AppConstants

@RunWith(RobolectricTestRunner::class)
class SessionServicesTest : AppTest() {

    @Test
    fun signedInStartSyncsTheOrganisationThenGoesOn() {
        signIn(1)
        val splash = launchApp<KSplashActivity>()
        // The splash finishes only after its startup calls return, so every assertion below reads
        // settled state.
        waitUntil { splash.isFinishing }
        assertTrue(dataManager.getOrgDetailsJson()!!.contains("Valmera Academy"))
        assertEquals(LoginLandingActivity::class.java.name, nextStarted(splash)!!.component!!.className)
    }

    @Test
    fun expiredTokenIsRefreshedAndTheCallReplayed() {
        signIn(1, token = StandInServer.token(1, 0))
        val splash = launchApp<KSplashActivity>()
        waitUntil { splash.isFinishing }
        // There are two org/details calls: the first is refused with the old token, and the second
        // is the replay after the single refresh.
        assertEquals(2, requests("org/details"))
        assertEquals(1, requests("auth/refresh"))
        assertNotEquals(StandInServer.token(1, 0), dataManager.getAccessToken())
        assertTrue(dataManager.getOrgDetailsJson()!!.contains("Valmera Academy"))
    }

    @Test
    fun failedRefreshLogsOut() {
        signIn(1, token = StandInServer.token(1, 0))
        // The server does not know this refresh token, so the refresh fails, and that failure
        // drives the logout.
        dataManager.setRefreshToken("refresh-unknown")
        val splash = launchApp<KSplashActivity>()
        waitUntil { splash.isFinishing }
        assertEquals(AppConstants.LoginMode.MODE_LOGGED_OUT.type, dataManager.getLoginMode())
        assertEquals(null, dataManager.getAccessToken())
        assertEquals("You have been logged out", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginLandingActivity::class.java.name, nextStarted(splash)!!.component!!.className)
    }
}
