/*
 * Exercises the parent add/edit screen against the test server. fillAndSave signs in as user 1,
 * opens the screen for student 202, types a name and a fixed mobile, taps save and hands the
 * screen back. Each test then either waits for the screen to finish and reads the new user from
 * the server state, or waits for a refusal snackbar and checks that no request reached the parents
 * endpoint.
 */
package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.ui.common.userprofile.editparent.AddEditParentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParentProfileTest : AppTest() {

    private fun fillAndSave(name: String): AddEditParentActivity {
        signIn(1)
        val screen = launch<AddEditParentActivity>(Intent(app, AddEditParentActivity::class.java).putExtra("EXTRA_STUDENT_ID", 202))
        screen.findViewById<EditText>(R.id.et_name).setText(name)
        screen.findViewById<EditText>(R.id.et_mobile).setText("9800000077")
        screen.findViewById<View>(R.id.btn_save).performClick()
        return screen
    }

    @Test
    fun savingAddsTheParentToTheStudentOnTheServer() {
        val screen = fillAndSave("Meera")
        waitUntil { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The saved parent is found by the mobile the helper always types; first fails the test if
        // no user has it.
        val parent = server.state.getAsJsonArray("users").map { it.asJsonObject }.first { it.get("mobile").asString == "9800000077" }
        assertEquals("Meera", parent.get("name").asString)
        assertEquals(2, parent.get("type").asInt)
        assertEquals(202, parent.getAsJsonArray("children")[0].asInt)
    }

    @Test
    fun aNameShorterThanThreeLettersIsRefused() {
        val screen = fillAndSave("Al")
        waitUntil { screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals("Name should be at least 3 char",
            screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        assertEquals(0, requests("parents"))
    }
}
