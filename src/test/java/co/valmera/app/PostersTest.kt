/*
 * Robolectric tests for the tutor's marketing posters. The list is opened through the same
 * deeplink the home toolbar uses; without premium it closes with a toast. openEditor first makes
 * the signed-in tutor premium on the server, refreshes the local status through the view model and
 * only then opens the list and its single poster. The last two tests edit a heading through a
 * bottom sheet and check that a sheet open at recreation is not restored while the editor keeps
 * its poster.
 */
package co.valmera.app

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.tutor.grow.common.MarketingCollateralActivity
import co.valmera.app.ui.tutor.grow.posters.EditPosterActivity
import marketing.MarketingCollateralViewModel
import mj.DeeplinkHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PostersTest : AppTest() {

    /** The posters as the home's toolbar deeplink opens them. */
    private fun postersIntent() = DeeplinkHandler.getDeeplinkIntent(app,
        DeeplinkModel().apply { screen = "SCREEN_MARKETING_COLLATERAL"; paramOne = "1" })

    @Test
    fun withoutPremiumThePostersAreClosed() {
        // The signed-in tutor has no premium status, so the list closes with a toast.
        signIn(1)
        val screen = launch<MarketingCollateralActivity>(postersIntent())
        assertEquals("Premium only access", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    /** A premium tutor's poster editor, opened from the posters list on its only poster. */
    private fun openEditor(): EditPosterActivity {
        signIn(1)
        // The premium flag changes only on the server, so the view model's fetch below is what
        // copies it into dataManager.
        server.user(1).addProperty("premiumStatus", 1)
        component.viewModelFactory().create(MarketingCollateralViewModel::class.java).fetchUserDetails()
        // The list checks the stored premium status when it opens, so the status must be there
        // before launch.
        waitUntil { dataManager.getPremiumStatus() == 1 }

        val screen = launch<MarketingCollateralActivity>(postersIntent())
        assertFalse(screen.isFinishing)
        val list = screen.findViewById<RecyclerView>(R.id.rv_posters)
        waitUntil { list.adapter?.itemCount == 1 }
        // Lays out the list so the view holder at position 0 exists for the click.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.iv_poster).performClick()

        // Tapping the poster's image starts the editor, and that intent is launched here.
        return launch(nextStarted(screen)!!)
    }

    @Test
    fun aPremiumTutorEditsAPostersHeading() {
        val editor = openEditor()
        assertEquals("Admissions now open", editor.findViewById<TextView>(R.id.tv_heading).text.toString())
        editor.findViewById<TextView>(R.id.btn_edit).performClick()
        // The edit sheet appears asynchronously, so the test waits until the latest dialog is
        // showing.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<EditText>(R.id.enter_heading).setText("Admissions open")
        // "Admissions open" has 15 characters, and the counter shows them against a limit of 40.
        assertEquals("15/40", sheet.findViewById<TextView>(R.id.tv_heading_char_count).text.toString())
        sheet.findViewById<TextView>(R.id.btn_save).performClick()
        // Saving closes the sheet and writes the new heading back onto the poster.
        waitUntil { editor.findViewById<TextView>(R.id.tv_heading).text.toString() == "Admissions open" }
    }

    @Test
    fun anEditSheetOpenAtARotationClosesAndTheEditorStays() {
        val editor = openEditor()
        editor.findViewById<TextView>(R.id.btn_edit).performClick()
        // Waits until the sheet's view exists so the fragment is truly open before recreation.
        waitUntil { editor.supportFragmentManager.findFragmentByTag("EditPosterBottomSheet")?.view != null }
        val again = recreate(editor)
        // After recreation no sheet fragment is restored, yet the editor still shows the poster's
        // original heading.
        assertNull(again.supportFragmentManager.findFragmentByTag("EditPosterBottomSheet"))
        assertEquals("Admissions now open", again.findViewById<TextView>(R.id.tv_heading).text.toString())
    }
}
