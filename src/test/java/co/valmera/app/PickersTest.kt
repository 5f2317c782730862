/*
 * Drives two selection screens with the same three batches. MultipleSelectionActivity returns the
 * ticked batch as its OK result. SelectMultiItemActivity refuses done with a toast when nothing is
 * ticked and stays open.
 */
package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.view.View
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemActivity
import co.valmera.app.ui.common.utils.multipleselection.MultipleSelectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PickersTest : AppTest() {

    /**
     * Ticks only the batch whose itemId equals picked as a string, so batches(12) ticks Geometry
     * 204; with null, picked?.toString() is null and none is ticked unless an itemId is null.
     */
    private fun batches(picked: Int?) = arrayListOf<Selectable>(
        BatchBaseModel().apply { id = 11; name = "Algebra 101" },
        BatchBaseModel().apply { id = 12; name = "Geometry 204" },
        BatchBaseModel().apply { id = 13; name = "Physics 301" }
    ).onEach { it.isSelected = it.itemId == picked?.toString() }

    @Test
    fun doneReturnsTheTickedBatch() {
        signIn(1)
        val intent = Intent(app, MultipleSelectionActivity::class.java)
            .putParcelableArrayListExtra("extra_selectable_items", batches(12))
        val screen: MultipleSelectionActivity = launch(intent)
        // The result is read straight after the click with no wait, so the screen must set it
        // synchronously.
        screen.findViewById<View>(R.id.ctv_filter)!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val picked = shadowOf(screen).resultIntent.getParcelableArrayListExtra<Selectable>("extra_selected_items")!!
        assertEquals(listOf("Geometry 204"), picked.map { it.itemName })
    }

    @Test
    fun doneWithNoneTickedAsksForOne() {
        signIn(1)
        val intent = Intent(app, SelectMultiItemActivity::class.java)
            .putParcelableArrayListExtra("param_selectable_list", batches(null))
        val screen: SelectMultiItemActivity = launch(intent)
        // The done button is looked up only after it exists, since this screen shows it later than
        // launch.
        waitUntil { screen.findViewById<View>(R.id.btnDone) != null }
        screen.findViewById<View>(R.id.btnDone)!!.performClick()
        assertEquals("At least one should be selected", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
    }
}
