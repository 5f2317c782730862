/*
 * Robolectric tests of the tutor's transaction history. The first loads three transactions from
 * the server, opens the filter bottom sheet and applies the week filter, which leaves two. It then
 * taps the first row's receipt, which starts an ACTION_VIEW intent for the receipt URL. The second
 * recreates the screen while the sheet is open and expects the sheet gone and the screen kept.
 */
package co.valmera.app

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.tutor.wallet.TransactionsHistoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransactionsHistoryTest : AppTest() {

    @Test
    fun aFilterNarrowsTheServersTransactionsAndAReceiptOpens() {
        signIn(1)
        val screen = launch<TransactionsHistoryActivity>(Intent(app, TransactionsHistoryActivity::class.java))
        val list = screen.findViewById<RecyclerView>(R.id.rvTransactions)
        // The unfiltered list shows three transactions from the server.
        waitUntil { list.adapter!!.itemCount == 3 }
        screen.findViewById<TextView>(R.id.btnFilter).performClick()
        // The sheet is found by tag, and the wait lasts until its view exists so that its radio
        // and apply buttons can be tapped.
        waitUntil { screen.supportFragmentManager.findFragmentByTag("TransactionFilterBottomSheet")?.view != null }
        val sheet = screen.supportFragmentManager.findFragmentByTag("TransactionFilterBottomSheet")!!.requireView()
        sheet.findViewById<TextView>(R.id.rbWeek).performClick()
        sheet.findViewById<TextView>(R.id.btnApply).performClick()
        // Both counts are awaited: adapter count alone can change before layout. Children are read
        // by index below, so the rows must be bound to the filtered data.
        waitUntil { list.adapter!!.itemCount == 2 && list.childCount == 2 }
        assertEquals("Wallet top-up (TXN1001)", list.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())
        list.getChildAt(0).findViewById<TextView>(R.id.tvReceipt).performClick()
        val receipt = nextStarted(screen)!!
        assertEquals(Intent.ACTION_VIEW, receipt.action)
        assertEquals("https://receipts.example.com/TXN1001.pdf", receipt.dataString)
    }

    @Test
    fun aFilterSheetOpenAtARotationClosesAndTheScreenStays() {
        signIn(1)
        val screen = launch<TransactionsHistoryActivity>(Intent(app, TransactionsHistoryActivity::class.java))
        screen.findViewById<TextView>(R.id.btnFilter).performClick()
        waitUntil { screen.supportFragmentManager.findFragmentByTag("TransactionFilterBottomSheet")?.view != null }
        val again = recreate(screen)
        // After recreate the sheet is not restored, and the activity itself is not finishing.
        assertNull(again.supportFragmentManager.findFragmentByTag("TransactionFilterBottomSheet"))
        assertFalse(again.isFinishing)
    }
}
