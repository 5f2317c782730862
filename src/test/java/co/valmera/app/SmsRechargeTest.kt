/*
 * Covers pricing and paying for an SMS or live-hours recharge. open signs in, launches the screen
 * in the chosen mode, and waits for its minimum step. Tapping steps builds the count and the shown
 * cost, tax and total, and the recharge button starts a checkout carrying the amount. pay builds
 * CommonOnlinePayActivity from that checkout intent and feeds its result back to the screen. The
 * static answerPaid flag decides whether the payment succeeds.
 */
package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SmsRechargeTest : AppTest() {

    @After
    fun unpaid() {
        CommonOnlinePayActivity.answerPaid = false
    }

    private fun open(live: Boolean = false): SmsRechargeActivity {
        signIn(1)
        val screen = launch<SmsRechargeActivity>(Intent(app, SmsRechargeActivity::class.java).putExtra("live", live))
        // The minimum step reads "+ 500" for SMS and "+ 1" in live mode, which tells the two modes
        // apart.
        waitUntil { text(screen, R.id.tvMinimum) == if (live) "+ 1" else "+ 500" }
        return screen
    }

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** Runs the payment stand-in on the intent the screen started and hands its answer back. */
    private fun pay(screen: Activity, checkout: Intent) {
        val payment = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, checkout).setup().get()
        // The payment activity's own result code and intent are delivered to the screen as if it
        // had returned them, so the screen's result handling runs.
        shadowOf(screen).receiveResult(checkout, shadowOf(payment).resultCode, shadowOf(payment).resultIntent)
    }

    @Test
    fun fiveHundredSmsCost118AndArePaidFor() {
        val screen = open()
        screen.findViewById<TextView>(R.id.tvMinimum).performClick()
        assertEquals("100", text(screen, R.id.tvCost))
        // 500 SMS cost 100; a tax of 18 on that gives the 118 total, shown with two decimals on
        // the button.
        assertEquals("₹18", text(screen, R.id.tvTax))
        assertEquals("₹118", text(screen, R.id.tvTotal))
        assertEquals("Recharge for 118.00", text(screen, R.id.btnRecharge))
        screen.findViewById<TextView>(R.id.btnRecharge).performClick()
        val checkout = nextStarted(screen)!!
        // The amount is the total in hundredths: 118.00 × 100 = 11800.
        assertEquals(11800L, checkout.getLongExtra("PARAM_AMOUNT", 0))
        CommonOnlinePayActivity.answerPaid = true
        pay(screen, checkout)
        waitUntil { screen.isFinishing }
        assertEquals("SMS recharge successful", ShadowToast.getTextOfLatestToast())
        // After a paid checkout, the server's first credit record reads 620 SMS.
        assertEquals(620, server.state.getAsJsonArray("rechargeCredits")[0].asJsonObject.get("sms").asInt)
    }

    @Test
    fun fiveLiveHoursAreChargedTheTotalShownToThePaisa() {
        val screen = open(live = true)
        screen.findViewById<TextView>(R.id.tvMinimum).performClick()
        // The minimum step and then the quadruple step; the test name counts this as five hours.
        screen.findViewById<TextView>(R.id.tvQuadruple).performClick()
        assertEquals("₹292.05", text(screen, R.id.tvTotal))
        screen.findViewById<TextView>(R.id.btnRecharge).performClick()
        // ₹292.05 must become exactly 29205, the total times 100 with nothing lost to rounding.
        assertEquals(29205L, nextStarted(screen)!!.getLongExtra("PARAM_AMOUNT", 0))
    }

    @Test
    fun aDeviceWithPersianDigitsStillPricesTheRecharge() {
        val screen = open()
        val locale = Locale.getDefault()
        // Under the "fa" locale, default-locale number formatting can write Persian digits; the
        // amount must still come out as 11800.
        Locale.setDefault(Locale("fa"))
        try {
            screen.findViewById<TextView>(R.id.tvMinimum).performClick()
            screen.findViewById<TextView>(R.id.btnRecharge).performClick()
        } finally {
            // The locale is restored even if a click throws, so later tests format as before.
            Locale.setDefault(locale)
        }
        assertEquals(11800L, nextStarted(screen)!!.getLongExtra("PARAM_AMOUNT", 0))
    }

    @Test
    fun anEmptyCountIsNotPaidFor() {
        val screen = open()
        // With no count picked, the recharge is refused and no checkout starts.
        screen.findViewById<TextView>(R.id.btnRecharge).performClick()
        assertEquals("Select non zero value", ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted(screen))
    }

    @Test
    fun anUnpaidCheckoutRechargesNothing() {
        val screen = open()
        screen.findViewById<TextView>(R.id.tvMinimum).performClick()
        screen.findViewById<TextView>(R.id.btnRecharge).performClick()
        // answerPaid is false here, so the payment answers unpaid.
        pay(screen, nextStarted(screen)!!)
        assertEquals("Error occured", ShadowToast.getTextOfLatestToast())
        assertTrue(!screen.isFinishing)
        // The screen stays open and no recharge/sms request reached the server.
        assertEquals(0, requests("recharge/sms"))
    }
}
