/*
 * Checks SMS recharge. open sets the per-SMS cost on the server to 10, signs in and waits for the
 * "+ 500" option. A test picks that option, checks the price breakdown and runs the checkout
 * intent as CommonOnlinePayActivity, whose result is fed back to the recharge screen.
 * CommonOnlinePayActivity.answerPaid decides whether the checkout reports payment, and unpaid
 * resets it after every test so that a paid answer cannot carry over into the next test.
 */
package co.valmera.app

import android.content.Intent
import android.widget.TextView
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.tutor.commonrecharge.CommonRechargeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CommonRechargeTest : AppTest() {

    @After
    fun unpaid() {
        CommonOnlinePayActivity.answerPaid = false
    }

    private fun open(): CommonRechargeActivity {
        // The cost is set before signing in and launching, so the screen loads this price.
        server.state.getAsJsonObject("rechargePricing").getAsJsonObject("sms").addProperty("perSmsCost", 10)
        signIn(1)
        val screen = launch<CommonRechargeActivity>(Intent(app, CommonRechargeActivity::class.java))
        // The option label appears once the pricing has arrived.
        waitUntil { text(screen, R.id.tvAddFirst) == "+ 500" }
        return screen
    }

    private fun text(screen: CommonRechargeActivity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun fiveHundredSmsCost59AndArePaidFor() {
        val screen = open()
        // The account starts with 120 SMS left.
        assertEquals("120 left", text(screen, R.id.tvPrimaryLeftText))
        screen.findViewById<TextView>(R.id.tvAddFirst).performClick()
        // 500 SMS at cost 10 gives 5000, shown as 50; GST of 9 is 18% of 50, and the total is 59.
        assertEquals("50", text(screen, R.id.tvBasePrice))
        assertEquals("9", text(screen, R.id.tvGstAmount))
        assertEquals("59", text(screen, R.id.tvTotalAmount))
        screen.findViewById<TextView>(R.id.btnRecharge).performClick()
        val checkout = nextStarted(screen)!!
        // The checkout amount is in hundredths, so a total of 59 becomes 5900.
        assertEquals(5900L, checkout.getLongExtra("PARAM_AMOUNT", 0))
        CommonOnlinePayActivity.answerPaid = true
        val payment = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, checkout).setup().get()
        // The payment screen's result code and data are handed to the recharge screen as the
        // result for the checkout intent.
        shadowOf(screen).receiveResult(checkout, shadowOf(payment).resultCode, shadowOf(payment).resultIntent)
        waitUntil { screen.isFinishing }
        assertEquals("SMS recharge successful", ShadowToast.getTextOfLatestToast())
        // 120 left plus 500 bought gives 620 credited.
        assertEquals(620, server.state.getAsJsonArray("rechargeCredits")[0].asJsonObject.get("sms").asInt)
    }

    @Test
    fun anUnpaidCheckoutRechargesNothing() {
        val screen = open()
        screen.findViewById<TextView>(R.id.tvAddFirst).performClick()
        screen.findViewById<TextView>(R.id.btnRecharge).performClick()
        val checkout = nextStarted(screen)!!
        val payment = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, checkout).setup().get()
        shadowOf(screen).receiveResult(checkout, shadowOf(payment).resultCode, shadowOf(payment).resultIntent)
        // answerPaid is false, so the checkout reports no payment and the screen shows its error
        // toast.
        assertEquals("Error occured", ShadowToast.getTextOfLatestToast())
        // No recharge request reached the server.
        assertEquals(0, requests("recharge/sms"))
    }

    @Test
    fun anEmptyCountIsNotPaidFor() {
        val screen = open()
        // No option was picked, so the count is zero.
        screen.findViewById<TextView>(R.id.btnRecharge).performClick()
        assertEquals("Select non zero value", ShadowToast.getTextOfLatestToast())
        // No checkout was started.
        assertNull(nextStarted(screen))
    }
}
