/*
 * Checks LandingActivity, a chooser whose three rows each carry a radio button; the third row also
 * has a URL field whose inline invalid message and the done button's enabled state follow what is
 * typed. pickUrlRow signs in, waits for all three rows and selects the URL row, then hands back
 * the screen, the rows and that row for the tests to drive. The chosen landing comes back to the
 * caller as a LandingModel in the result intent.
 */
package co.valmera.app

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import co.valmera.app.ui.common.notifications.landing.LandingActivity
import co.valmera.app.ui.common.notifications.landing.LandingModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LandingChooserTest : AppTest() {

    /** Opens the chooser and picks its URL row; gives the screen, its rows and that row. */
    private fun pickUrlRow(): Triple<LandingActivity, LinearLayout, View> {
        signIn(1)
        val screen = launch<LandingActivity>(LandingActivity::class.java)
        val rows = screen.findViewById<LinearLayout>(R.id.ll_container)
        // Rows appear only once loaded, so all three must be present before index 2 can be taken
        // as the URL row.
        waitUntil { rows.childCount == 3 }
        val urlRow = rows.getChildAt(2)
        urlRow.findViewById<RadioButton>(R.id.rbLandingScreen).performClick()
        return Triple(screen, rows, urlRow)
    }

    @Test
    fun aUrlScreenAcceptsOnlyAWholeWebAddress() {
        val (screen, _, urlRow) = pickUrlRow()
        val url = urlRow.findViewById<EditText>(R.id.et_url)
        val done = screen.findViewById<View>(R.id.btn_done)

        url.setText("example.com")
        assertEquals(View.VISIBLE, urlRow.findViewById<View>(R.id.tv_invalid_url).visibility)
        assertFalse(done.isEnabled)

        url.setText("https://example.com")
        assertEquals(View.GONE, urlRow.findViewById<View>(R.id.tv_invalid_url).visibility)
        assertTrue(done.isEnabled)
    }

    @Test
    fun aUrlTypedBeforeSwitchingScreensIsReturnedWhenItsScreenIsPickedAgain() {
        val (screen, rows, urlRow) = pickUrlRow()
        urlRow.findViewById<EditText>(R.id.et_url).setText("https://example.com")
        // Picking row 0 and then the URL row again checks that the typed address survives the
        // switch instead of being cleared.
        rows.getChildAt(0).findViewById<RadioButton>(R.id.rbLandingScreen).performClick()
        urlRow.findViewById<RadioButton>(R.id.rbLandingScreen).performClick()
        screen.findViewById<View>(R.id.btn_done).performClick()
        // The chosen landing comes back as a parcelable in the result intent, and the name of its
        // first parameter holds the URL.
        val model = shadowOf(screen).resultIntent.getParcelableExtra<LandingModel>("param_landing_model")!!
        assertEquals("https://example.com", model.getParamOne()?.name)
    }
}
