/*
 * Robolectric tests of the student home. The first reaches it the way an app start does, through
 * the splash and the login landing, checks its five bottom tabs and searches batches through the
 * input dialog. The second seeds a roadblock on the server, expects it shown with its image over
 * the home, and checks that after a recreate no roadblock is on screen without its image. findEdit
 * locates the search field by type.
 */
package co.valmera.app

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import dialogs.FullScreenDialog
import dialogs.InputDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StudentHomeTest : AppTest() {

    @Test
    fun studentSeesTheHomeAndSearchesTheirBatches() {
        signIn(2)
        val splash = launchApp<KSplashActivity>()
        var next: Intent? = null
        waitUntil { next = nextStarted(splash); next != null }
        // The splash's intent is launched as the login landing, and the intent that screen starts
        // is launched as the student home.
        val home = launch<StudentHomeActivity>(nextStarted(launch<LoginLandingActivity>(next!!))!!)
        val menu = home.getBinding().bottomNavigation.menu
        waitUntil { menu.size() == 5 }
        assertEquals(listOf("Home", "Batches", "Timetable", "Chats", "Profile"), (0 until 5).map { menu.getItem(it).title.toString() })

        home.getBinding().btnSearch.performClick()
        waitUntil { home.supportFragmentManager.findFragmentByTag(InputDialogFragment.TAG) != null }
        // The input fragment's dialog is an AlertDialog, which gives access to its positive
        // button.
        val search = (home.supportFragmentManager.findFragmentByTag(InputDialogFragment.TAG) as InputDialogFragment).dialog as AlertDialog
        findEdit(search.window!!.decorView)!!.setText("Algebra")
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var results: AlertDialog? = null
        // Results come in a new AlertDialog. The identity check skips the search dialog itself,
        // which may still be the latest one.
        waitUntil { results = ShadowDialog.getLatestDialog() as? AlertDialog; results != null && results !== search }
        assertEquals("Algebra 101", results!!.listView.adapter.getItem(0))
        assertEquals(1, results!!.listView.adapter.count)
    }

    @Test
    fun aRoadblockShowsOverTheHomeAndARotationLeavesNoRoadblockWithoutItsImage() {
        // Seeded before sign-in and launch so that the home's first fetch returns it. The creative
        // points at a file served by the test server.
        server.state.getAsJsonArray("roadblocks").add(com.google.gson.JsonObject().apply {
            addProperty("roadblockCategoryId", "7")
            addProperty("creative", server.baseUrl() + "files/promo_banner.png")
        })
        signIn(2)
        // each roadblock dialog on screen, as whether it shows an image
        val roadblocks = { home: StudentHomeActivity ->
            home.supportFragmentManager.fragments.filterIsInstance<FullScreenDialog>().filter { it.dialog?.isShowing == true }
                .map { ((it.dialog!!.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap != null }
        }
        // Launched directly by class, not through the splash.
        val home = launch<StudentHomeActivity>(StudentHomeActivity::class.java)
        waitUntil { roadblocks(home) == listOf(true) }
        // After the roadblock is shown, it is recorded under its category id "7".
        assertTrue(dataManager.getShownRoadblocks().containsKey("7"))
        val again = recreate(home)
        waitUntil { true in roadblocks(again) }
        // Every roadblock dialog is checked, so one restored without its bitmap fails even when
        // another shows the image.
        assertFalse(false in roadblocks(again))
    }

    /**
     * Depth-first: returns the first EditText met, or null if the tree has none.
     */
    private fun findEdit(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEdit(view.getChildAt(it)) }
        else -> null
    }
}
