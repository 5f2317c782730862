/*
 * Fills in the new-folder screen's name field and taps the screen's option_1 menu item, then
 * checks what that leads to. A non-empty name makes the screen finish with RESULT_OK and puts a
 * folder with that name in the server's freeFolders. An empty name shows a snackbar, keeps the
 * screen open and sends no request to free-resources/folders.
 */
package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewFolderTest : AppTest() {

    private fun newFolder(name: String): NewFolderActivity {
        // The screen is opened with PARAM_TYPE 2.
        val screen: NewFolderActivity = launch(Intent(app, NewFolderActivity::class.java).putExtra("PARAM_TYPE", 2))
        screen.findViewById<EditText>(R.id.et_folder_name)!!.setText(name)
        // clickMenuItem returns true only when the activity handled the item, so the assertion
        // confirms the tap reached the screen's menu.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.option_1))
        return screen
    }

    @Test
    fun addCreatesTheFolderOnTheServer() {
        signIn(1)
        val screen = newFolder("Week 1")
        waitUntil { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(server.state.getAsJsonArray("freeFolders").any { it.asJsonObject.get("name").asString == "Week 1" })
    }

    @Test
    fun emptyNameAsksForOne() {
        signIn(1)
        val screen = newFolder("")
        waitUntil { screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals("Enter folder name", screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.text.toString())
        assertFalse(screen.isFinishing)
        assertEquals(0, requests("free-resources/folders"))
    }
}
