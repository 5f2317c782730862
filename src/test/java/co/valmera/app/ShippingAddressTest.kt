/*
 * Robolectric tests for the shipping address screens. The list screen gets its states as a JSON
 * extra and shows the addresses kept in the server's state. From it, the form is opened either
 * empty, to add an address, or filled from an existing row to edit it. Each test checks the
 * server's stored addresses after a save or delete, and adding also checks the new id returned to
 * the caller.
 */
package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.common.videostore.batchdetail.overview.AddAddressActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.EditDeleteAddressActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ShippingAddressTest : AppTest() {

    /**
     * Two states passed to the list as a JSON string; the first, Kerala, is the one picked in the
     * add test.
     */
    private val states = """[{"id":1,"name":"Kerala"},{"id":2,"name":"Goa"}]"""

    /**
     * Reads the addresses straight from the server's state, not from the screen.
     */
    private fun addresses() = server.state.getAsJsonArray("obatchAddresses").map { it.asJsonObject }

    private fun openList(): EditDeleteAddressActivity {
        signIn(1)
        val list: EditDeleteAddressActivity = launch(Intent(app, EditDeleteAddressActivity::class.java).putExtra("STATE_ADDRESS", states))
        // The list is ready only once it shows as many rows as the server stores.
        waitUntil { list.rows().adapter!!.itemCount == addresses().size }
        return list
    }

    private fun EditDeleteAddressActivity.rows() = findViewById<RecyclerView>(R.id.rv_addresses)

    private fun EditDeleteAddressActivity.row(position: Int) = rows().findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Sets a field's text by view id, which triggers the form's own text checks.
     */
    private fun AddAddressActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun addedAddressIsOnTheServerAndItsIdComesBack() {
        val list = openList()
        list.findViewById<View>(R.id.add_address).performClick()
        val form: AddAddressActivity = launch(nextStarted(list)!!)
        val submit = form.findViewById<View>(R.id.btn_submit)
        // An empty form cannot be submitted.
        assertFalse(submit.isEnabled)

        form.findViewById<View>(R.id.ll_state).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        waitUntil { sheet.findViewById<RecyclerView>(R.id.rv_country).findViewHolderForAdapterPosition(0) != null }
        // Picks the first state in the sheet, which is Kerala.
        sheet.findViewById<RecyclerView>(R.id.rv_country).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        form.type(R.id.et_address1, "4 Hill Street")
        form.type(R.id.et_address2, "Fort Kochi")
        form.type(R.id.et_city, "Kochi")
        form.type(R.id.et_country_id, "91")
        // Every field but the mobile number is filled, and the submit button still stays disabled.
        assertFalse(submit.isEnabled)
        form.type(R.id.et_mobile, "9800000551")
        assertTrue(submit.isEnabled)

        submit.performClick()
        waitUntil { form.isFinishing }
        // The new address is the last one in the server's list.
        val saved = addresses().last()
        assertEquals(listOf("4 Hill Street", "Fort Kochi", "Kochi", "Kerala", "91"),
            listOf("address1", "address2", "city", "state", "countryId").map { saved.get(it).asString })
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        // The form returns the id the server gave the new address, so the caller can use it at
        // once.
        assertEquals(saved.get("id").asInt, shadowOf(form).resultIntent.getIntExtra("ADDRESS_ID", -1))
    }

    @Test
    fun addressIsEditedAndDeleted() {
        val list = openList()
        list.row(0).findViewById<View>(R.id.iv_edit_address).performClick()
        val form: AddAddressActivity = launch(nextStarted(list)!!)
        // The edit form opens filled with the first row's stored address.
        assertEquals("12 Lake Road", form.findViewById<EditText>(R.id.et_address1).text.toString())
        assertEquals("411001", form.findViewById<EditText>(R.id.et_pin_code).text.toString())
        // A filled edit form can be submitted without further typing.
        assertTrue(form.findViewById<View>(R.id.btn_submit).isEnabled)
        form.type(R.id.et_city, "Mumbai")
        form.findViewById<View>(R.id.btn_submit).performClick()
        waitUntil { form.isFinishing }
        // Only the city changes, and the server's first address now has it.
        assertEquals("Mumbai", addresses()[0].get("city").asString)

        val again = openList()
        again.row(0).findViewById<View>(R.id.iv_delete_address).performClick()
        // Deleting asks for confirmation, and the positive button carries it out.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_positive).performClick()
        // Waits until the address is gone both from the server and from the list.
        waitUntil { addresses().isEmpty() && again.rows().adapter!!.itemCount == 0 }
    }
}
