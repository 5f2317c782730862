/*
 * Robolectric tests of the tutor wallet. open seeds a balance of 250 on the server's first wallet,
 * signs in and waits for the balance text. The quick-add buttons and the amount field's formatting
 * are checked next. addHundred taps plus100 and then addMoney and returns the checkout intent that
 * follows. That intent is ended either unpaid, which gives an error toast and never calls the
 * order endpoint, or cancelled, which shows a failed-payment sheet that a recreate removes.
 */
package co.valmera.app

import android.content.Intent
import android.widget.TextView
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.tutor.wallet.WalletActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WalletTest : AppTest() {

    private fun open(): WalletActivity {
        // The balance is written before sign-in and launch, so the screen's first fetch returns
        // 250.
        server.state.getAsJsonArray("wallets")[0].asJsonObject.addProperty("balance", 250)
        signIn(1)
        val screen = launch<WalletActivity>(Intent(app, WalletActivity::class.java))
        // The balance text is the sign that the server's response has been applied.
        waitUntil { text(screen, R.id.tvWallet) == "\u20B9250" }
        return screen
    }

    /** Adds 100 to the wallet: the checkout that opens for it. */
    private fun addHundred(screen: WalletActivity): Intent {
        screen.findViewById<TextView>(R.id.plus100).performClick()
        screen.findViewById<TextView>(R.id.addMoney).performClick()
        var checkout: Intent? = null
        waitUntil { checkout = nextStarted(screen); checkout != null }
        return checkout!!
    }

    /**
     * Same as StoreTest's helper, typed to WalletActivity; a missing id fails with a
     * NullPointerException.
     */
    private fun text(screen: WalletActivity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun theBalanceComesFromTheServerAndPlus500TwiceGives10000() {
        val screen = open()
        screen.findViewById<TextView>(R.id.plus500).performClick()
        screen.findViewById<TextView>(R.id.plus500).performClick()
        // Two plus500 taps on the freshly opened screen leave "10000" in the amount field.
        assertEquals("10000", text(screen, R.id.etAmount))
    }

    @Test
    fun anAmountKeepsTwoDecimals() {
        val screen = open()
        screen.findViewById<TextView>(R.id.etAmount).text = "12.345"
        // The third decimal is cut, not rounded: "12.345" becomes "12.34", not "12.35".
        assertEquals("12.34", text(screen, R.id.etAmount))
    }

    @Test
    fun aLoneDecimalPointCountsAsNoAmount() {
        val screen = open()
        screen.findViewById<TextView>(R.id.etAmount).text = "."
        screen.findViewById<TextView>(R.id.plus100).performClick()
        // The lone "." contributes nothing, so the plus100 tap gives "1000".
        assertEquals("1000", text(screen, R.id.etAmount))
    }

    @Test
    fun anUnpaidCheckoutIsNotVerified() {
        val screen = open()
        val checkout = addHundred(screen)
        assertEquals(100000L, checkout.getLongExtra("PARAM_AMOUNT", 0))
        val payment = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, checkout).setup().get()
        // The pay activity is only set up, never paid, and its result is handed back to the
        // wallet; no request reaches the order's verify path.
        shadowOf(screen).receiveResult(checkout, shadowOf(payment).resultCode, shadowOf(payment).resultIntent)
        assertEquals("Error occured", ShadowToast.getTextOfLatestToast())
        assertEquals(0, requests("wallet/orders/order_1"))
    }

    @Test
    fun aCancelledCheckoutShowsAFailedPaymentWhichARotationCloses() {
        val screen = open()
        val checkout = addHundred(screen)
        // A cancelled result with no data intent.
        shadowOf(screen).receiveResult(checkout, android.app.Activity.RESULT_CANCELED, null)
        val sheet = { screen.supportFragmentManager.findFragmentByTag("PaymentStatusBottomSheet") }
        waitUntil { sheet()?.view != null }
        assertEquals(app.getString(R.string.payment_failed), sheet()!!.requireView().findViewById<TextView>(R.id.tvStatus).text.toString())
        // Recreating the screen leaves no status sheet behind.
        assertNull(recreate(screen).supportFragmentManager.findFragmentByTag("PaymentStatusBottomSheet"))
    }
}
