/*
 * Checks FullScreenActivity, which reads a JSON deep link from PARAM_DEEP_LINK: paramOne is an
 * image URL that it loads into ivImage, and paramTwo is a comma-separated screen name plus
 * parameters that a tap on the image opens. The open helper leaves the extra out entirely when
 * given null, so the missing case and the malformed case follow the same route to the login
 * landing.
 */
package co.valmera.app

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import co.valmera.app.ui.common.fullscreen.FullScreenActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FullScreenPromoTest : AppTest() {

    private fun open(deeplink: String?) = launch<FullScreenActivity>(Intent(app, FullScreenActivity::class.java)
        .apply { if (deeplink != null) putExtra("PARAM_DEEP_LINK", deeplink) })

    @Test
    fun promoImageShowsAndATapOpensItsDeeplink() {
        signIn(1)
        val image = server.baseUrl() + "promo/promo_banner.png"
        // paramTwo carries a screen, a batch code and a trailing extra part; only ABC123 reaches
        // BatchDetailsActivity as PARAM_BATCH_CODE, so the third part is tolerated.
        val screen = open("""{"paramOne":"$image","paramTwo":"SCREEN_BATCH_DETAILS,ABC123,x"}""")
        val view = screen.findViewById<ImageView>(R.id.ivImage)
        // the served image, fitted to the screen's width (the placeholder keeps its own small size)
        waitUntil { requests("promo/promo_banner.png") == 1 && (view.drawable as? BitmapDrawable)?.bitmap?.width == view.width }
        view.performClick()
        val next = nextStarted(screen)!!
        assertEquals(BatchDetailsActivity::class.java.name, next.component!!.className)
        assertEquals("ABC123", next.getStringExtra("PARAM_BATCH_CODE"))
    }

    @Test
    fun aDeeplinkOfAScreenAndOneParameterIsOpened() {
        signIn(1)
        // Here paramTwo has just two parts, the shortest form that still carries the batch code.
        val screen = open("""{"paramOne":"${server.baseUrl()}promo/promo_banner.png","paramTwo":"SCREEN_BATCH_DETAILS,ABC123"}""")
        screen.findViewById<ImageView>(R.id.ivImage).performClick()
        assertEquals("ABC123", nextStarted(screen)!!.getStringExtra("PARAM_BATCH_CODE"))
    }

    @Test
    fun aMissingOrInvalidDeeplinkClosesAtOnceToTheLoginLanding() {
        signIn(1)
        // null means no extra at all, and "not json" cannot be parsed; both must make the screen
        // finish while launching and route to the login landing.
        for (deeplink in listOf(null, "not json")) {
            val screen = open(deeplink)
            assertTrue(screen.isFinishing)
            assertEquals(LoginLandingActivity::class.java.name, nextStarted(screen)!!.component!!.className)
        }
    }
}
