package co.valmera.app

import android.content.Intent
import bottomsheet.BottomSheetFragment
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BottomSheetBaseActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BottomSheetHostTest : AppTest() {

    private fun open(screen: String) = launch<BottomSheetBaseActivity>(Intent(app, BottomSheetBaseActivity::class.java)
        .putExtra("DEEPLINK_MODEL", DeeplinkModel().apply { this.screen = screen; paramOne = server.baseUrl() + "page" }))

    @Test
    fun browserDeeplinkShowsTheSheetAndOthersClose() {
        val host = open("UTIL_BROWSER")
        waitUntil { host.supportFragmentManager.findFragmentByTag(BottomSheetFragment::class.java.name) != null }
        assertFalse(host.isFinishing)
        assertNotNull((host.supportFragmentManager.findFragmentByTag(BottomSheetFragment::class.java.name) as BottomSheetFragment).dialog)
        assertTrue(open("SCREEN_STORE").isFinishing)
    }
}
