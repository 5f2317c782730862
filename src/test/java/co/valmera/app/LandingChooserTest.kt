package co.valmera.app

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import co.valmera.app.ui.common.notifications.landing.LandingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LandingChooserTest : AppTest() {

    @Test
    fun aUrlScreenAcceptsOnlyAWholeWebAddress() {
        signIn(1)
        val screen = launch<LandingActivity>(LandingActivity::class.java)
        val rows = screen.findViewById<LinearLayout>(R.id.ll_container)
        waitUntil { rows.childCount == 3 }
        val urlRow = rows.getChildAt(2)
        urlRow.findViewById<RadioButton>(R.id.rbLandingScreen).performClick()
        val url = urlRow.findViewById<EditText>(R.id.et_url)
        val done = screen.findViewById<View>(R.id.btn_done)

        url.setText("example.com")
        assertEquals(View.VISIBLE, urlRow.findViewById<View>(R.id.tv_invalid_url).visibility)
        assertFalse(done.isEnabled)

        url.setText("https://example.com")
        assertEquals(View.GONE, urlRow.findViewById<View>(R.id.tv_invalid_url).visibility)
        assertTrue(done.isEnabled)
    }
}
