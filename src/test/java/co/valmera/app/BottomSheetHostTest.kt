/*
 * Checks the activity that shows deeplinks in a bottom sheet. A browser deeplink keeps it open
 * with BottomSheetFragment's dialog shown, while a store deeplink makes it finish at once. The
 * second test reaches the same host from a received notification whose stored deeplink JSON names
 * the browser screen.
 */
package co.valmera.app

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import bottomsheet.BottomSheetFragment
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BottomSheetBaseActivity
import co.valmera.app.ui.common.notifications.recieve.NotificationListFragment
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BottomSheetHostTest : AppTest() {

    /**
     * The deeplink model carries the screen name and, as paramOne, a page on the server.
     */
    private fun open(screen: String) = launch<BottomSheetBaseActivity>(Intent(app, BottomSheetBaseActivity::class.java)
        .putExtra("DEEPLINK_MODEL", DeeplinkModel().apply { this.screen = screen; paramOne = server.baseUrl() + "page" }))

    @Test
    fun browserDeeplinkShowsTheSheetAndOthersClose() {
        val host = open("UTIL_BROWSER")
        // The sheet is found by its class name as fragment tag, so the wait ends once it has been
        // added.
        waitUntil { host.supportFragmentManager.findFragmentByTag(BottomSheetFragment::class.java.name) != null }
        assertFalse(host.isFinishing)
        assertNotNull((host.supportFragmentManager.findFragmentByTag(BottomSheetFragment::class.java.name) as BottomSheetFragment).dialog)
        // A SCREEN_STORE deeplink is not shown as a sheet; the host finishes straight away.
        assertTrue(open("SCREEN_STORE").isFinishing)
    }

    @Test
    fun aNotificationsBrowserDeeplinkShowsTheSheet() {
        signIn(1)
        // The first notification's deeplink is stored as a JSON string naming UTIL_BROWSER and a
        // page on the server.
        server.array("notifications")[0].asJsonObject
            .addProperty("deeplink", """{"screen":"UTIL_BROWSER","paramOne":"${server.baseUrl()}page"}""")
        dataManager.setIsNotificationPanel(1)
        val panel = launch<NotificationPanelActivity>(NotificationPanelActivity::class.java)
        var rows: RecyclerView? = null
        // The list is taken from the fragment whose notificationType is RECEIVED, and kept once
        // its first row has a view holder.
        waitUntil {
            rows = panel.supportFragmentManager.fragments.filterIsInstance<NotificationListFragment>()
                .firstOrNull { it.notificationType == "RECEIVED" }?.view?.findViewById(R.id.recycler_view)
            rows?.findViewHolderForAdapterPosition(0) != null
        }
        rows!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The panel's click starts the host with the notification's deeplink. The host is launched
        // from that intent to check it shows the sheet.
        val host = launch<BottomSheetBaseActivity>(nextStarted(panel)!!)
        waitUntil { host.supportFragmentManager.findFragmentByTag(BottomSheetFragment::class.java.name) != null }
        assertNotNull((host.supportFragmentManager.findFragmentByTag(BottomSheetFragment::class.java.name) as BottomSheetFragment).dialog)
    }
}
