/*
 * Exercises several fee management screens one at a time: the instalment form with tax added on
 * top, the student picker's summary text, deleting a fee structure, saving tax details and listing
 * EMI schemes. Each test signs in as user 1 and launches one screen with the extras it needs. It
 * then acts on views or menu items and checks the screen's result, its toasts or snackbars, and
 * the server's JSON state. The small extensions read a snackbar's text, a view's text by id, and
 * one text for each laid-out row of a list.
 */
package co.valmera.app

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.payments.feerecord.FeeRecordInstalment
import co.valmera.app.data.model.payments.settings.FeeSettings
import co.valmera.app.ui.tutor.feemanagement.ezcredit.schemes.EzCreditSchemesActivity
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.addedit.AddEditInstallmentActivity
import co.valmera.app.ui.tutor.feemanagement.feerecord.studentlist.StudentListActivity
import co.valmera.app.ui.tutor.feemanagement.settings.structures.StructuresSettingsActivity
import co.valmera.app.ui.tutor.feemanagement.settings.taxdetails.TaxDetailsActivity
import mc.DatePickerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import utils.AppConstants

@RunWith(RobolectricTestRunner::class)
class FeeManagementTest : AppTest() {

    /**
     * Null when no snackbar is showing, which is why callers compare with == true.
     */
    private fun Activity.snackbar() = findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Reads only the rows laid out as children, not every adapter item.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    /** The instalment form of a fee record joined on 1 Jan 2026 whose fees exclude a 5% tax. */
    private fun openInstalmentExcludingTax(instalment: FeeRecordInstalment? = null): AddEditInstallmentActivity {
        signIn(1)
        // With FEES_EXCLUDING_TAX the 5 percent tax is added on top of the entered amount.
        return launch(Intent(app, AddEditInstallmentActivity::class.java)
            .putExtra("param_tax_type", AppConstants.TaxType.FEES_EXCLUDING_TAX)
            .putExtra("param_tax_amount", 5f)
            .putExtra("param_fee_record_doj", "2026-01-01T00:00:00.000Z")
            .putExtra("param_instalment", instalment))
    }

    @Test
    fun instalmentExcludingTaxAddsTheTaxToTheTotal() {
        val screen = openInstalmentExcludingTax()

        // Saving with nothing entered stops at the amount check first.
        screen.findViewById<View>(R.id.btn_save)!!.performClick()
        waitUntil { screen.snackbar()?.startsWith("Enter") == true }

        screen.binding.etAmount.setText("2000")
        // 2000 × 5% = 100, so the total is 2000 + 100 = 2100, both shown with two decimals.
        assertEquals("100.00", screen.text(R.id.tv_tax_amount))
        assertEquals("2100.00", screen.text(R.id.tv_total_amount))
        screen.findViewById<View>(R.id.btn_save)!!.performClick()
        // With an amount given, the date is the next missing field.
        waitUntil { screen.snackbar()?.startsWith("Select date") == true }

        screen.findViewById<View>(R.id.tv_date)!!.performClick()
        waitUntil { screen.supportFragmentManager.findFragmentByTag(DatePickerFragment.TAG)?.isAdded == true }
        val picker = (screen.supportFragmentManager.findFragmentByTag(DatePickerFragment.TAG) as DatePickerFragment).dialog as DatePickerDialog
        // DatePickerDialog counts months from zero, so 2 is March, shown as 15 Mar 2026.
        picker.updateDate(2026, 2, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { screen.text(R.id.tv_date) == "15 Mar 2026" }
        screen.findViewById<View>(R.id.btn_save)!!.performClick()

        assertTrue(screen.isFinishing)
        assertEquals(3630, shadowOf(screen).resultCode)
        val instalment = shadowOf(screen).resultIntent.getParcelableExtra<FeeRecordInstalment>("param_instalment")!!
        // The stored amount is the entered 2000, without the tax.
        assertEquals(2000.0, instalment.discountedAmount, 0.0)
        assertEquals("2026-03-15", instalment.dueDate.substring(0, 10))
    }

    @Test
    fun anInstalmentAmountThatIsNoNumberIsAskedForAgain() {
        // An existing instalment that already has a due date, so only the amount can fail the
        // check.
        val screen = openInstalmentExcludingTax(FeeRecordInstalment().apply { dueDate = "2026-03-15T00:00:00.000Z" })
        // A lone dot is no number, so saving asks for the amount again and the form stays open.
        screen.binding.etAmount.setText(".")
        screen.findViewById<View>(R.id.btn_save)!!.performClick()
        waitUntil { screen.snackbar()?.startsWith("Enter") == true }
        assertFalse(screen.isFinishing)
    }

    @Test
    fun instalmentWithoutItsExtrasSaysErrorAndCloses() {
        signIn(1)
        // Launched without the tax type, tax amount, join date or instalment extras.
        val screen = launch<AddEditInstallmentActivity>(AddEditInstallmentActivity::class.java)
        assertEquals("Error", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun twoTickedStudentsReadAsTheFirstAndOthers() {
        signIn(1)
        val screen = launch<StudentListActivity>(StudentListActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)!!
        waitUntil { list.childCount == 3 }
        assertEquals(listOf("Ravi Kumar", "Asha Verma", "Neha Joshi"), (0 until 3).map { list.getChildAt(it).findViewById<CheckBox>(R.id.cbItem).text.toString() })
        (0 until 2).forEach { list.getChildAt(it).findViewById<CheckBox>(R.id.cbItem).performClick() }

        screen.onOptionsItemSelected(RoboMenuItem(R.id.option_1))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Two picks are summed up as the first pick's name followed by "and others".
        assertEquals("Ravi Kumar and others", shadowOf(screen).resultIntent.getStringExtra("param_selection_text"))
    }

    @Test
    fun deletingAStructureRemovesItOnTheServerAndFromTheList() {
        signIn(1)
        val screen = launch<StructuresSettingsActivity>(StructuresSettingsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)!!
        waitUntil { list.childCount == 2 }
        assertEquals(listOf("Algebra term fee", "Geometry yearly fee"), list.texts(R.id.tv_name))
        // The first structure totals 6000, split into 2 instalments.
        assertEquals("6000 in 2 instalments", list.getChildAt(0).findViewById<TextView>(R.id.tv_amount).text.toString())

        list.getChildAt(0).findViewById<View>(R.id.delete_view).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Structure deleted successfully" }
        waitUntil { list.childCount == 1 }
        assertEquals(listOf("Geometry yearly fee"), list.texts(R.id.tv_name))
        assertEquals(1, server.state.getAsJsonArray("feeStructures").size())
    }

    @Test
    fun taxDetailsAreSavedOnTheServerAndReturned() {
        signIn(1)
        val screen = launch<TaxDetailsActivity>(Intent(app, TaxDetailsActivity::class.java)
            .putExtra("PARAM_FEE_SETTINGS", FeeSettings()))
        screen.binding.etBillingDetails.setText("Valmera Tutors")
        screen.binding.etTax.setText("18")
        screen.binding.etAddress.setText("12 Park Street")
        screen.binding.etGstNumber.setText("22AAAAA0000A1Z5")
        screen.onOptionsItemSelected(RoboMenuItem(R.id.option_1))
        // The server's settings are read only after the screen has finished.
        waitUntil { screen.isFinishing }

        assertEquals("Settings updated", ShadowToast.getTextOfLatestToast())
        val settings = server.state.getAsJsonObject("feeSettings")
        // The tax typed as "18" is stored as the number 18.
        assertEquals(18f, settings.get("tax").asFloat)
        assertEquals("22AAAAA0000A1Z5", settings.get("gstNumber").asString)
        // The settings handed back carry the billing details and address that were typed in.
        val returned = shadowOf(screen).resultIntent.getParcelableExtra<FeeSettings>("PARAM_FEE_SETTINGS")!!
        assertEquals("Valmera Tutors", returned.billingDetails)
        assertEquals("12 Park Street", returned.address)
    }

    @Test
    fun anEmptyTaxIsSavedAsZero() {
        signIn(1)
        val screen = launch<TaxDetailsActivity>(Intent(app, TaxDetailsActivity::class.java)
            .putExtra("PARAM_FEE_SETTINGS", FeeSettings()))
        // With the tax field empty, the stored tax is 0.
        screen.binding.etTax.setText("")
        screen.onOptionsItemSelected(RoboMenuItem(R.id.option_1))
        waitUntil { screen.isFinishing }
        assertEquals(0f, server.state.getAsJsonObject("feeSettings").get("tax").asFloat)
    }

    @Test
    fun emiSchemesListTheServersSchemes() {
        signIn(1)
        val screen = launch<EzCreditSchemesActivity>(EzCreditSchemesActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)!!
        waitUntil { list.childCount == 2 }
        assertEquals(listOf("3 month EMI", "6 month EMI"), list.texts(R.id.tv_scheme_name))
        // The terms of the second scheme, read from its row.
        assertEquals("6 months at 1.5% interest", list.getChildAt(1).findViewById<TextView>(R.id.tv_scheme_terms).text.toString())
    }
}
