/*
 * Opens the counselling screen and checks the heading, the action bar title and the first of ten
 * videos. It then scrolls to the bottom and checks that a second request adds two more videos.
 */
package co.valmera.app

import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.common.counselling.CounsellingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CounsellingTest : AppTest() {

    @Test
    fun headingAndVideosShowAndTheNextPageLoadsAtTheBottom() {
        signIn(1)
        val screen = launch<CounsellingActivity>(CounsellingActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.rv_videos)!!
        waitUntil { list.adapter!!.itemCount == 10 }
        assertEquals("Career counselling with our mentors", screen.findViewById<TextView>(R.id.tv_heading)!!.text.toString())
        assertEquals("Valmera", screen.supportActionBar!!.title)
        assertEquals("Counselling session 1", list.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.tv_video_title).text.toString())

        val scroll = screen.findViewById<NestedScrollView>(R.id.nested_scroll_view)!!
        // fullScroll moves the scroll view to its bottom edge.
        scroll.fullScroll(View.FOCUS_DOWN)
        // The frame after a scroll tells the scroll listeners; Robolectric draws no frames
        shadowOf(Looper.getMainLooper()).idle()
        // dispatchOnScrollChanged is not public, so reflection calls it to deliver the scroll
        // notice that listeners would get after a real frame.
        ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged")
            .apply { isAccessible = true }.invoke(scroll.viewTreeObserver)
        waitUntil { list.adapter!!.itemCount == 12 }
        // Two requests were made: the first page and the one the scroll set off.
        assertEquals(2, requests("counselling/videos"))
    }
}
