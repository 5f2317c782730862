/*
 * Opens the instalments listing for the signed-in user with either the due or the paid kind. It
 * then checks the rows loaded from the server and the receipt message for a paid instalment. Only
 * the kind string differs between the two tests.
 */
package co.valmera.app

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting.PaymentsListingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PaymentsListingTest : AppTest() {

    private fun open(instalments: String): PaymentsListingActivity {
        signIn(1)
        return launch(PaymentsListingActivity.createIntent(app, 0, "Instalments", instalments, 2, -1))
    }

    @Test
    fun theStudentsDueInstalmentsListFromTheServer() {
        val screen = open("due")
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.childCount == 2 }
        // Items are compared by id to pin the server's order, 31 before 32.
        assertEquals(listOf(31, 32), screen.adapter.items.map { it.id })
        assertEquals("Term fee - Installment 2", list.getChildAt(0).findViewById<TextView>(R.id.tv_name).text.toString())
    }

    @Test
    fun aPaidInstalmentWithoutAReceiptSaysItIsNotAvailable() {
        val screen = open("paid")
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.childCount == 1 }
        list.getChildAt(0).performClick()
        // Tapping a row opens a dialog, and its download-receipt action answers with a snackbar
        // for this instalment.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_download_receipt).performClick()
        waitUntil { screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals("Receipt not available currently",
            screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
    }
}
