/*
 * Covers the coins screen: loading the balance and history, opening the SMS recharge sheet,
 * redeeming coins for SMS credits, refusing a balance that is only at the minimum, and the info
 * screen both online and offline. openCoins signs in and copies server.state's org into
 * dataManager before launching. Redemptions are checked first in the first coins account of
 * server.state, then in the success dialog, and finally in the reloaded balance and history.
 */
package co.valmera.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.common.creditmanagement.CreditManagementActivity
import co.valmera.app.ui.common.creditmanagement.SmsRechargeBottomSheet
import co.valmera.app.ui.common.creditmanagement.info.CreditInfoActivity
import com.google.android.material.slider.Slider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CreditManagementTest : AppTest() {

    /** The tutor signed in, with the organisation the start-up sync stores. */
    private fun openCoins(): CreditManagementActivity {
        signIn(1)
        // The org JSON is stored before launch, so the screen reads the same organisation that
        // start-up sync would have stored.
        dataManager.setOrgDetailsJson(server.state.get("org").toString())
        return launch(Intent(app, CreditManagementActivity::class.java))
    }

    private fun CreditManagementActivity.balance() = findViewById<TextView>(R.id.tv_coin_balance).text.toString()

    /**
     * The first entry of the coins array is the account whose balance and smsCredits change when
     * coins are redeemed.
     */
    private fun account() = server.state.getAsJsonArray("coins")[0].asJsonObject

    /** The coins screen, its balance loaded, with the SMS recharge sheet opened from it. */
    private fun openRechargeSheet(): Pair<CreditManagementActivity, SmsRechargeBottomSheet> {
        val coins = openCoins()
        // The balance is shown with a grouping comma, and the support button is tapped only after
        // it has loaded.
        waitUntil { coins.balance() == "1,050" }
        coins.findViewById<Button>(R.id.btn_support).performClick()
        // The sheet is added asynchronously under the tag SmsRechargeBottomSheet, so the code
        // waits before casting it.
        waitUntil { coins.supportFragmentManager.findFragmentByTag("SmsRechargeBottomSheet") != null }
        val sheet = coins.supportFragmentManager.findFragmentByTag("SmsRechargeBottomSheet") as SmsRechargeBottomSheet
        return coins to sheet
    }

    @Test
    fun redeemingCoinsCreditsSmsAndReloadsTheBalance() {
        val (coins, sheet) = openRechargeSheet()
        val slider = sheet.requireView().findViewById<Slider>(R.id.slider)
        // The slider runs from 200 to 1000 coins in steps of 200.
        assertEquals(listOf(200f, 1000f, 200f), listOf(slider.valueFrom, slider.valueTo, slider.stepSize))
        slider.value = 400f
        // 400 coins give 2000 SMS, which is 5 SMS per coin.
        assertEquals("SMS count: 2000", sheet.requireView().findViewById<TextView>(R.id.tv_sms_count).text.toString())
        sheet.requireView().findViewById<Button>(R.id.btn_redeem).performClick()
        // 1050 − 400 = 650, the balance left on the server after redeeming.
        waitUntil { account().get("balance").asInt == 650 }
        assertEquals(2000, account().get("smsCredits").asInt)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Coins redeemed successfully", dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("2000 SMS credited", dialog.findViewById<TextView>(R.id.tv_message).text.toString())
        dialog.findViewById<Button>(R.id.btn_action).performClick()
        // Closing the success dialog reloads the balance from the server.
        waitUntil { coins.balance() == "650" }
        // After the reload, the credit history holds four rows.
        assertEquals(4, coins.findViewById<RecyclerView>(R.id.rv_credit_history).adapter!!.itemCount)
    }

    @Test
    fun redeemingWithoutMovingTheSliderCreditsTheCountShown() {
        val (coins, sheet) = openRechargeSheet()
        // An unmoved slider rests at its 200 minimum, so 200 × 5 = 1000 SMS.
        assertEquals("SMS count: 1000", sheet.requireView().findViewById<TextView>(R.id.tv_sms_count).text.toString())
        sheet.requireView().findViewById<Button>(R.id.btn_redeem).performClick()
        // 1050 − 200 = 850.
        waitUntil { account().get("balance").asInt == 850 }
        assertEquals(1000, account().get("smsCredits").asInt)
        assertEquals("1000 SMS credited", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_message).text.toString())
    }

    @Test
    fun balanceAtTheMinimumShowsNeedAtLeast() {
        // Set before openCoins, so the screen loads a balance of exactly 200, the minimum step.
        account().addProperty("balance", 200)
        val coins = openCoins()
        waitUntil { coins.balance() == "200" }
        coins.findViewById<Button>(R.id.btn_support).performClick()
        waitUntil { coins.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals("You need at least 200 coins to redeem",
            coins.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        // The refusal appears as a snackbar, and the recharge sheet is never added.
        assertNull(coins.supportFragmentManager.findFragmentByTag("SmsRechargeBottomSheet"))
    }

    @Test
    fun infoMenuOpensHowCoinsAreEarned() {
        val coins = openCoins()
        // The option_1 menu item starts the info screen, which is then launched from the recorded
        // intent.
        shadowOf(coins).clickMenuItem(R.id.option_1)
        val info = launch<CreditInfoActivity>(nextStarted(coins)!!)
        val list = info.findViewById<RecyclerView>(R.id.recycler_view)
        // The info list loads two entries.
        waitUntil { list.adapter!!.itemCount == 2 }
        assertEquals("Coins can be redeemed for SMS credits only and have no cash value.",
            info.findViewById<TextView>(R.id.terms_text).text.toString())
    }

    @Test
    fun infoOfflineShowsErrorAndCloses() {
        signIn(1)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the info screen shows its connection error and closes before it
        // loads anything.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val info = launch<CreditInfoActivity>(Intent(app, CreditInfoActivity::class.java))
        assertEquals("Internet connection error", ShadowToast.getTextOfLatestToast())
        assertTrue(info.isFinishing)
    }
}
