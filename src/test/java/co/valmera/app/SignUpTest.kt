/*
 * Walks a number that has no account from the OTP page into sign-up and checks what the server
 * stores for the new user. openSignUp proves the OTP with the code the server recorded, waits for
 * the screen that follows, and launches it. Each test then fills in the name and email, and
 * sometimes the parent switch, and reads the server's users array. Refused input must show field
 * errors and leave that array unchanged.
 */
package co.valmera.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.ui.common.signup.SignUpActivityV2
import co.valmera.app.ui.student.home.StudentHomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import utils.AppConstants

@RunWith(RobolectricTestRunner::class)
class SignUpTest : AppTest() {

    /** From the launcher, a number with no account proves its OTP and is sent to sign-up. */
    private fun openSignUp(mobile: String): SignUpActivityV2 {
        val sheet = openOtpPage(mobile)
        typeOtp(sheet, server.array("otps")[0].asJsonObject.get("code").asString)
        var next: android.content.Intent? = null
        // The next screen starts only after the OTP check returns, so nextStarted is polled; the
        // lambda keeps it in next for launching.
        waitUntil { next = nextStarted(sheet); next != null }
        // A number without an account must be routed to sign-up rather than signed in.
        assertEquals(SignUpActivityV2::class.java.name, next!!.component!!.className)
        return launch(next!!)
    }

    @Test
    fun newNumberSignsUpAsAStudent() {
        val signUp = openSignUp("9811111111")
        signUp.findViewById<EditText>(R.id.text_et_name).setText("Asha")
        signUp.findViewById<EditText>(R.id.text_et_email).setText("asha.new@valmera.test")
        signUp.findViewById<View>(R.id.button_sign_up_continue).performClick()
        waitUntil { signUp.isFinishing }
        val user = server.state.getAsJsonArray("users").map { it.asJsonObject }.find { it.get("name").asString == "Asha" }
        assertNotNull(user)
        // The server stores the mobile with 91 in front of the ten digits typed on the OTP page.
        assertEquals("919811111111", user!!.get("mobile").asString)
        assertEquals("asha.new@valmera.test", user.get("email").asString)
        assertEquals(AppConstants.LoginMode.MODE_LOGGED_IN.type, dataManager.getLoginMode())
        // Without the parent switch, the new account signs in and lands on the student home.
        assertEquals(StudentHomeActivity::class.java.name, nextStarted(signUp)!!.component!!.className)
    }

    @Test
    fun parentSwitchShowsAndSignsUpAParent() {
        val signUp = openSignUp("9811111113")
        val parentSwitch = signUp.findViewById<android.widget.Switch>(R.id.parent_login_switch)
        assertEquals(View.VISIBLE, signUp.findViewById<View>(R.id.parent_login_switch_container).visibility)
        parentSwitch.isChecked = true
        signUp.findViewById<EditText>(R.id.text_et_name).setText("Ravi")
        signUp.findViewById<EditText>(R.id.text_et_email).setText("ravi.new@valmera.test")
        signUp.findViewById<View>(R.id.button_sign_up_continue).performClick()
        waitUntil { signUp.isFinishing }
        // single fails unless exactly one user with this name was created.
        val user = server.state.getAsJsonArray("users").map { it.asJsonObject }.single { it.get("name").asString == "Ravi" }
        assertEquals(AppConstants.UserType2.PARENT.value, user.get("type").asInt)
    }

    @Test
    fun emptyNameAndBadEmailAreRefused() {
        val signUp = openSignUp("9811111112")
        val continueButton = signUp.findViewById<View>(R.id.button_sign_up_continue)
        signUp.findViewById<EditText>(R.id.text_et_email).setText("asha@valmera.test")
        // Forced on so the click reaches the form's validation whatever state the button was left
        // in.
        continueButton.isEnabled = true
        continueButton.performClick()
        assertEquals("Fill this too", signUp.findViewById<TextView>(R.id.tv_error_name).text.toString())
        signUp.findViewById<EditText>(R.id.text_et_name).setText("Asha")
        signUp.findViewById<EditText>(R.id.text_et_email).setText("asha@")
        continueButton.performClick()
        assertEquals("Enter valid email", signUp.findViewById<TextView>(R.id.tv_error_email).text.toString())
        // Neither refused attempt created a user, so the server still holds 7.
        assertEquals(7, server.state.getAsJsonArray("users").size())
    }
}
