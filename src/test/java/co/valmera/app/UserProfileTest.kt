/*
 * Robolectric tests of the user profile screen, opened for user "2" while signed in with
 * signIn(1). openStudent waits until the tab pager has pages. The tests check the server's tab
 * titles and the batches tab rows, reload after a recreate, and call the screen's bottom-sheet
 * callback directly to toggle the active flag and to change the photo. ravi reads user 2 back from
 * the server's state to see what the toggle changed.
 */
package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UserProfileTest : AppTest() {

    private fun openStudent(): UserProfileActivity {
        signIn(1)
        val screen = launch<UserProfileActivity>(UserProfileActivity.createIntent(app, "2"))
        val pager = screen.findViewById<ViewPager>(R.id.viewPagerProfileTabs)
        // The pager has pages only once the server's tab list has arrived, so every caller starts
        // with tabs present.
        waitUntil { (pager.adapter?.count ?: 0) > 0 }
        return screen
    }

    @Test
    fun aStudentsProfileShowsTheirTabsFromTheServer() {
        val screen = openStudent()
        val pager = screen.findViewById<ViewPager>(R.id.viewPagerProfileTabs)
        val adapter = pager.adapter!!
        assertEquals(listOf("info", "batches", "courses", "performance", "payments", "assignments"),
            (0 until adapter.count).map { adapter.getPageTitle(it).toString() })
        assertEquals("Ravi Kumar", screen.findViewById<TextView>(R.id.userName).text.toString())
        pager.currentItem = 1
        val batches = (adapter as FragmentPagerAdapter).getItem(1)
        // The batches fragment fills its items layout after loading; two rows are expected.
        waitUntil { batches.view?.findViewById<LinearLayout>(R.id.items)?.childCount == 2 }
        // Each row is one TextView holding the batch name and code on two lines.
        assertEquals("Algebra 101\nABC123",
            (batches.requireView().findViewById<LinearLayout>(R.id.items).getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun aRotatedProfileStillLoadsItsTabs() {
        // The recreated activity has to load its tabs again, hence the second wait on the pager.
        val screen = recreate(openStudent())
        val pager = screen.findViewById<ViewPager>(R.id.viewPagerProfileTabs)
        waitUntil { (pager.adapter?.count ?: 0) > 0 }
        pager.currentItem = 1
        val batches = (pager.adapter as FragmentPagerAdapter).getItem(1)
        waitUntil { batches.view?.findViewById<LinearLayout>(R.id.items)?.childCount == 2 }
    }

    @Test
    fun togglingActiveChangesTheServersUser() {
        val screen = openStudent()
        // Calls the callback with item id 22 under the PROFILE_MORE_OPTIONS tag, without opening
        // the sheet. The test expects this to set the server user's isActive to 0.
        screen.onBottomSheetItemSelected(MyBottomSheetDTO("", 0, 22), "PROFILE_MORE_OPTIONS")
        waitUntil { ravi().has("isActive") }
        assertEquals(0, ravi().get("isActive").asInt)
    }

    @Test
    fun aPhotoUnderTheSizeLimitIsRefusedAndTheScreenIsNotLeftBlocked() {
        val screen = openStudent()
        // Item id 10 under CHANGE_PHOTO_TAG starts an activity for a result. A 100-byte file is
        // then delivered to that request as the picked photo.
        screen.onBottomSheetItemSelected(MyBottomSheetDTO("", 0, 10), "CHANGE_PHOTO_TAG")
        val photo = File(app.cacheDir, "tiny.jpg").apply { writeBytes(ByteArray(100)) }
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(photo)))
        assertEquals("Profile pic should be 1 10mb", ShadowToast.getTextOfLatestToast())
        // After the refusal, the screen must not be left with its permission dialog flag set.
        assertFalse(screen.isPermissionDialogShowing)
    }

    @Test
    fun aBadViewUrlShowsErrorLoading() {
        signIn(1)
        // A VIEW intent carrying this URL is not one the screen can load: it toasts and finishes.
        val screen = launch<UserProfileActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("https://valmera.test/profile"))
            .setClass(app, UserProfileActivity::class.java))
        assertEquals("Error loading", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    /**
     * Reads the server's users under its monitor. first throws if no user has id 2.
     */
    private fun ravi() = synchronized(server) {
        server.state.getAsJsonArray("users").map { it.asJsonObject }.first { it.get("id").asInt == 2 }
    }
}
