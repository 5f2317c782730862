/*
 * Launches the document viewer with a name and an image URL on the test server, then checks the
 * loaded image, the title and the secure window flag. With no active network, it checks that the
 * viewer toasts, finishes and never fetches the file.
 */
package co.valmera.app

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PdfViewerTest : AppTest() {

    private fun notesIntent() = Intent(app, PdfViewerActivity::class.java)
        .putExtra("PARAM_DOC_URL", server.baseUrl() + "files/notes.png")
        .putExtra("PARAM_DOC_NAME", "Notes")

    @Test
    fun anImageDocumentShowsWithItsName() {
        signIn(1)
        val screen = launch<PdfViewerActivity>(notesIntent())
        val image = screen.findViewById<ImageView>(R.id.iv_doc)!!
        // The drawable shown right after launch is kept so the wait can tell the downloaded bitmap
        // apart from it; the wait also needs the file to be requested exactly once.
        val placeholder = image.drawable
        waitUntil { requests("files/notes.png") == 1 && image.drawable is BitmapDrawable && image.drawable !== placeholder }
        assertEquals(View.VISIBLE, image.visibility)
        assertEquals("Notes", screen.supportActionBar!!.title)
        assertTrue(screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertEquals(1, requests("files/notes.png"))
    }

    @Test
    fun offlineSaysSoAndCloses() {
        signIn(1)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network means no connection; the toast and the finish happen during
        // launch, so no wait follows.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val screen = launch<PdfViewerActivity>(notesIntent())
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        assertEquals(0, requests("files/notes.png"))
    }
}
