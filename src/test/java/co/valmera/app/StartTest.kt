/*
 * With no stored session, the splash starts the login sheet and finishes itself; the sheet is then
 * launched from that intent to check it opens.
 */
package co.valmera.app

import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test
    fun launcherWithoutSessionLandsOnLogin() {
        val splash = launchApp<KSplashActivity>()
        val next = nextStarted(splash)!!
        assertEquals(LoginBottomSheetActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        launch<LoginBottomSheetActivity>(next)
    }
}
