/*
 * Covers two screens of an online video batch. The batch detail test waits for three tabs whose
 * titles carry the server's counts. It then calls each tab listener's onConfirm, which moves the
 * tab layout's selection and the presenter's tabPosition, and the third one triggers a second
 * batch-detail request. The resell permissions screen, given two permissions and a type, either
 * returns the changed list with RESULT_OK on done or, with type 0, refuses changes with a toast
 * and hides done.
 */
package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.overview.ResellPermissionModel
import co.valmera.app.ui.common.videostore.batchdetail.FirstTabListener
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.common.videostore.batchdetail.SecondTabListener
import co.valmera.app.ui.common.videostore.batchdetail.ThirdTabListener
import co.valmera.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OnlineBatchTest : AppTest() {

    private fun OnlineBatchDetailActivity.tabs() = findViewById<TabLayout>(R.id.tab_layout)

    @Test
    fun batchDetailShowsItsTabsAndTheTabListenersMoveThePresenter() {
        signIn(1)
        val batch: OnlineBatchDetailActivity = launch(Intent(app, OnlineBatchDetailActivity::class.java)
            .putExtra("PARAM_COURSE_ID", 555).putExtra("PARAM_BATCH_NAME", "Algebra Video Course"))
        waitUntil { batch.tabs().tabCount == 3 }
        // Each title carries its item count from the server, and the tests tab with 0 is the one
        // that later shows the empty view.
        assertEquals(listOf("Videos (3)", "Files (2)", "Tests (0)"), (0..2).map { batch.tabs().getTabAt(it)!!.text.toString() })

        SecondTabListener(batch).onConfirm(0)
        // SecondTabListener selects tab 1, whatever argument onConfirm receives.
        assertEquals(1, batch.tabs().selectedTabPosition)
        assertEquals(1, batch.presenter.tabPosition)
        FirstTabListener(batch).onConfirm(0)
        assertEquals(0, batch.tabs().selectedTabPosition)
        ThirdTabListener(batch).onConfirm(0)
        // The ThirdTabListener confirm leads to a second batch-detail request, which makes two
        // counting the one from opening the screen.
        waitUntil { requests("courses/555/batch-detail") == 2 }

        batch.tabs().getTabAt(2)!!.select()
        assertEquals(View.VISIBLE, batch.findViewById<View>(R.id.tv_empty).visibility)
    }

    private fun resellPermissions(type: Int): CourseResellPermissionsActivity = launch(
        CourseResellPermissionsActivity.createIntent(app, 555, "Algebra Video Course", "Resell rights",
            arrayListOf(ResellPermissionModel(1, "Edit content", "", 1), ResellPermissionModel(2, "Change price", "", 0)), type)
    )

    private fun CourseResellPermissionsActivity.switchAt(position: Int) =
        findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(position)!!
            .itemView.findViewById<Switch>(R.id.permission_switch)

    @Test
    fun flippedResellPermissionComesBackOnDone() {
        val screen = resellPermissions(1)
        // Flips the second permission from 0 to 1.
        screen.switchAt(1).performClick()
        screen.findViewById<View>(R.id.done_button).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val returned = shadowOf(screen).resultIntent.getParcelableArrayListExtra<ResellPermissionModel>("PARAM_PERMISSIONS_LIST")!!
        // Both statuses are 1 after the flip, and the list keeps its original order.
        assertEquals(listOf(1, 1), returned.map { it.status })
    }

    @Test
    fun ownerCannotChangeAResellPermission() {
        // Type 0 is the case where the switches refuse changes.
        val screen = resellPermissions(0)
        screen.switchAt(1).performClick()

        // The tapped switch stays unchecked, so the refused tap leaves status 0 on screen.
        assertEquals(false, screen.switchAt(1).isChecked)
        assertEquals(app.getString(R.string.owner_change_permission_disclaimer), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.done_button).visibility)
    }
}
