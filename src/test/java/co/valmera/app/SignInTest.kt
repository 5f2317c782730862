/*
 * Robolectric tests for OTP sign-in through the login bottom sheet. A valid code taken from the
 * server's record of sent OTPs signs the tutor in and moves to login landing. Short or empty codes
 * show an error and leave the user logged out. A server reply with an error body for OTP
 * generation shows an error sheet, which must come back with the same title after the activity is
 * recreated.
 */
package co.valmera.app

import android.widget.TextView
import bottomsheets.LoginErrorDynamicBottomSheet
import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.loginV2.OtpVerificationFragment
import com.google.gson.JsonParser
import d9.ResourceStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.StandInServer
import utils.AppConstants

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {

    @Test
    fun tutorSignsInWithTheOtpTheServerSent() {
        val sheet = openOtpPage("9800000001")
        // Uses the code the server recorded as sent, so the OTP matches exactly what the app asked
        // for.
        typeOtp(sheet, server.array("otps")[0].asJsonObject.get("code").asString)
        waitUntil { sheet.isFinishing }
        assertEquals(AppConstants.LoginMode.MODE_LOGGED_IN.type, dataManager.getLoginMode())
        assertEquals(AppConstants.UserType2.TUTOR.value, dataManager.getUserType())
        // After sign-in the sheet moves on to the login landing screen.
        assertEquals(LoginLandingActivity::class.java.name, nextStarted(sheet)!!.component!!.className)
    }

    @Test
    fun shortOrEmptyOtpIsRefused() {
        val sheet = openOtpPage("9800000002")
        val error = sheet.findViewById<TextView>(R.id.tv_error_info)!!
        typeOtp(sheet, "12")
        // A two-digit code is refused as wrong.
        assertEquals("Wrong otp", error.text.toString())
        typeOtp(sheet, "")
        // An empty code gets its own message, and the user stays logged out either way.
        assertEquals("Please enter valid otp", error.text.toString())
        assertEquals(AppConstants.LoginMode.MODE_LOGGED_OUT.type, dataManager.getLoginMode())
    }

    /**
     * Finds the error sheet inside the OTP fragment's child fragments and returns its title, or
     * null while none is shown; single() throws unless exactly one OTP fragment is attached.
     */
    private fun errorSheetTitle(sheet: LoginBottomSheetActivity): CharSequence? =
        sheet.supportFragmentManager.fragments.filterIsInstance<OtpVerificationFragment>().single()
            .childFragmentManager.fragments.filterIsInstance<LoginErrorDynamicBottomSheet>().singleOrNull()
            ?.view?.findViewById<TextView>(R.id.tv_title)?.text

    @Test
    fun anOrgOutOfCreditsKeepsItsLoginErrorSheetThroughARotation() {
        // Holds the server's lock while changing its shared state.
        synchronized(server) { server.state.getAsJsonObject("orgSettings").addProperty("creditsExhausted", true) }
        // Makes OTP generation answer 402 with a title and description in its error body.
        server.route("POST !otp/generate") {
            StandInServer.Reply(402, JsonParser.parseString("""{"data": {"error": {"title": "Credits exhausted", "description": "Ask your institute"}}}"""))
        }
        // The page is opened expecting the request to end in an error state.
        val sheet = openOtpPage("9800000001", ResourceStatus.ERROR)
        waitUntil { errorSheetTitle(sheet) == "Credits exhausted" }
        val rotated = recreate(sheet)
        // The rotated activity shows the error sheet again with the same title, so it survives
        // recreation.
        waitUntil { errorSheetTitle(rotated) == "Credits exhausted" }
    }
}
