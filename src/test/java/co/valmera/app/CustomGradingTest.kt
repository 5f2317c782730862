/*
 * Checks the grade bands screen: a minimum is typed for each grade row, the bands are saved to
 * server.state's gradingSettings, and a gap between bands is refused. open waits until grade A's
 * minimum has been filled from the server, so the typed values replace the loaded ones rather than
 * being overwritten by them.
 */
package co.valmera.app

import android.content.Intent
import android.widget.EditText
import co.valmera.app.ui.common.customgrading.CustomGradingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CustomGradingTest : AppTest() {

    private fun open(): CustomGradingActivity {
        signIn(1)
        val screen: CustomGradingActivity = launch(Intent(app, CustomGradingActivity::class.java))
        waitUntil { min(screen, R.id.layout_grade_a).text.isNotEmpty() }
        return screen
    }

    /**
     * Each grade row is its own layout, and its et_min field is found inside that row's view.
     */
    private fun min(screen: CustomGradingActivity, row: Int) =
        screen.findViewById<android.view.View>(row)!!.findViewById<EditText>(R.id.et_min)!!

    private fun grades() = server.state.getAsJsonObject("gradingSettings")

    @Test
    fun fourBandsEndingAtZeroAreSaved() {
        val screen = open()
        min(screen, R.id.layout_grade_d).setText("0")
        min(screen, R.id.layout_grade_c).setText("40")
        min(screen, R.id.layout_grade_b).setText("60")
        min(screen, R.id.layout_grade_a).setText("80")
        // Once D's minimum is 0, the E and F rows are disabled.
        assertFalse(min(screen, R.id.layout_grade_e).isEnabled)
        assertFalse(min(screen, R.id.layout_grade_f).isEnabled)

        screen.findViewById<android.view.View>(R.id.btn_save)!!.performClick()
        waitUntil { screen.isFinishing }
        // Only the four bands A to D are saved, so E and F are dropped.
        assertEquals(setOf("A", "B", "C", "D"), grades().keySet())
        assertEquals(80, grades().getAsJsonObject("A").get("min").asInt)
        // Each band's max is the minimum of the band above it: B ends at 80, where A starts, and D
        // spans 0 to 40.
        assertEquals(80, grades().getAsJsonObject("B").get("max").asInt)
        assertEquals(0, grades().getAsJsonObject("D").get("min").asInt)
        assertEquals(40, grades().getAsJsonObject("D").get("max").asInt)
    }

    @Test
    fun aGapBetweenBandsIsNotSaved() {
        // B's max is changed on the server before open, so the loaded bands do not meet.
        server.state.getAsJsonObject("gradingSettings").getAsJsonObject("B").addProperty("max", 85)
        val screen = open()
        screen.findViewById<android.view.View>(R.id.btn_save)!!.performClick()
        assertEquals("Values should be continuous", ShadowToast.getTextOfLatestToast())
        // Counts the PUT requests while holding server's monitor. Zero shows that nothing was
        // sent.
        assertEquals(0, synchronized(server) { server.received.count { it.get("method").asString == "PUT" } })
        assertFalse(screen.isFinishing)
    }
}
