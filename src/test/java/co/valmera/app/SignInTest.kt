package co.valmera.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import utils.AppConstants

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {

    /** From the launcher to the OTP page for a contact. */
    private fun openOtpPage(contact: String): LoginBottomSheetActivity {
        val sheet = launch<LoginBottomSheetActivity>(nextStarted(launchApp<KSplashActivity>())!!)
        waitUntil { sheet.findViewById<EditText>(R.id.et_credential) != null }
        sheet.findViewById<EditText>(R.id.et_credential)!!.setText(contact)
        sheet.findViewById<View>(R.id.bt_continue)!!.performClick()
        waitForOtpSent(sheet)
        return sheet
    }

    private fun typeOtp(sheet: LoginBottomSheetActivity, otp: String) {
        sheet.findViewById<EditText>(R.id.et_otp)!!.setText(otp)
        sheet.findViewById<View>(R.id.ll_verify_otp)!!.performClick()
    }

    @Test
    fun tutorSignsInWithTheOtpTheServerSent() {
        val sheet = openOtpPage("9800000001")
        typeOtp(sheet, server.array("otps")[0].asJsonObject.get("code").asString)
        waitUntil { sheet.isFinishing }
        assertEquals(AppConstants.LoginMode.MODE_LOGGED_IN.type, dataManager.getLoginMode())
        assertEquals(AppConstants.UserType2.TUTOR.value, dataManager.getUserType())
        assertEquals(LoginLandingActivity::class.java.name, nextStarted(sheet)!!.component!!.className)
    }

    @Test
    fun shortOrEmptyOtpIsRefused() {
        val sheet = openOtpPage("9800000002")
        val error = sheet.findViewById<TextView>(R.id.tv_error_info)!!
        typeOtp(sheet, "12")
        assertEquals("Wrong otp", error.text.toString())
        typeOtp(sheet, "")
        assertEquals("Please enter valid otp", error.text.toString())
        assertEquals(AppConstants.LoginMode.MODE_LOGGED_OUT.type, dataManager.getLoginMode())
    }
}
