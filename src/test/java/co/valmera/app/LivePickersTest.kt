/*
 * Robolectric tests for the live-class pickers: the course picker opened from a scheduled class,
 * the same picker reopened with a preselected course across searches, and the folder picker with
 * and without course ids. Each test signs in first, then drives the screens through clicks and
 * search text, waiting on the adapters. Picker results are read from the shadow activity's result
 * intent, and in one test fed back to the calling screen with receiveResult.
 */
package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.valmera.app.ui.common.liveClasses.GlobalFolderActivity
import co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LivePickersTest : AppTest() {

    /**
     * Returns the visible text of each laid-out row. Rows in the folder list keep their label as
     * child 1 and all other lists as child 0, so the index depends on the list's id.
     */
    private fun rows(list: RecyclerView): List<String> {
        // Measuring and laying out forces the RecyclerView to attach child views; without it
        // childCount can be 0 and the list comes back empty.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { (list.getChildAt(it) as android.view.ViewGroup).getChildAt(if (list.id == R.id.rvFolders) 1 else 0) }
            .map { (it as TextView).text.toString() }
    }

    @Test
    fun theCoursePickerListsTheCoursesAndReturnsThoseTicked() {
        signIn(1)
        // The course id "30" passed here is the class's own course, and it comes back in the
        // picker's result beside the one ticked below.
        val screen = launch<AgoraLiveClassesActivity>(AgoraLiveClassesActivity.createScheduledIntent(
            app, "4", "30", 1, "Algebra video course", 1, "test", false))
        // Waits for the screen to finish loading before the add-courses row is tapped.
        waitUntil { screen.findViewById<TextView>(R.id.tvGoLiveWithStudents).text.contains("40") }
        screen.findViewById<android.view.View>(R.id.llAddCourses).performClick()
        val asked = nextStarted(screen)!!
        val picker = launch<CourseListLiveActivity>(asked)
        val list = picker.findViewById<RecyclerView>(R.id.rvCourses)
        // The adapter fills asynchronously, so the rows are read only once all three courses are
        // there.
        waitUntil { list.adapter!!.itemCount == 3 }
        assertEquals(listOf("Algebra video course", "Geometry crash course", "Physics basics"), rows(list))
        (list.getChildAt(1) as android.view.ViewGroup).getChildAt(0).let { (it as CheckBox).performClick() }
        picker.findViewById<android.view.View>(R.id.btnDone).performClick()
        assertTrue(picker.isFinishing)
        // The ticked second row (Geometry, id 31) and the class course (id 30) make up the result,
        // in that order.
        val result = shadowOf(picker).resultIntent
        val chosen = result.getParcelableArrayListExtra<LiveCourseModel>("PARAM_COURSE_LIST")!!
        assertEquals(listOf(30, 31), chosen.map { it.courseId })
        // Hands the picker's result back to the scheduling screen, which joins the chosen course
        // names with ", ".
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, result)
        assertEquals("Algebra video course, Geometry crash course", screen.findViewById<TextView>(R.id.tvCourseNames).text.toString())
    }

    @Test
    fun theClassCourseStaysTickedThroughSearches() {
        signIn(1)
        // Course 30 is marked selected on entry, so it should stay ticked whatever the search
        // shows.
        val picker = launch<CourseListLiveActivity>(Intent(app, CourseListLiveActivity::class.java).putExtra("PARAM_ENTITY_ID", 30)
            .putParcelableArrayListExtra("PARAM_COURSE_LIST", arrayListOf(LiveCourseModel().apply { courseId = 30; isSelected = 1 })))
        val list = picker.findViewById<RecyclerView>(R.id.rvCourses)
        waitUntil { list.adapter!!.itemCount == 3 }
        val search = picker.findViewById<SearchView>(R.id.searchView)
        search.setQuery("physics", false)
        // Advances the main looper's clock by 500 ms so work the search posts with a delay runs
        // before the rows are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Algebra stays listed under a "physics" search because it is ticked; only Physics matches
        // the query itself.
        waitUntil { rows(list) == listOf("Algebra video course", "Physics basics") }
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<CheckBox>(R.id.cbCourse).performClick()
        search.setQuery("geometry", false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The ticked Physics row stays listed under the "geometry" search, after the ticked
        // Algebra and before the match.
        waitUntil { rows(list) == listOf("Algebra video course", "Physics basics", "Geometry crash course") }
        picker.findViewById<android.view.View>(R.id.btnDone).performClick()
        assertTrue(picker.isFinishing)
        val chosen = shadowOf(picker).resultIntent.getParcelableArrayListExtra<LiveCourseModel>("PARAM_COURSE_LIST")!!
        // Geometry is only shown, not ticked, so only Algebra (30) and Physics (32) come back.
        assertEquals(listOf(30, 32), chosen.map { it.courseId })
    }

    @Test
    fun theFolderPickerListsOneLevelAndSearches() {
        signIn(1)
        val picker = launch<GlobalFolderActivity>(Intent(app, GlobalFolderActivity::class.java)
            .putIntegerArrayListExtra(GlobalFolderActivity.PARAM_COURSE_IDS, arrayListOf(30)))
        val list = picker.findViewById<RecyclerView>(R.id.rvFolders)
        // One course id is enough to load that course's folders; two top-level folders are
        // expected.
        waitUntil { list.adapter?.itemCount == 2 }
        assertEquals(listOf("Live recordings", "Doubt sessions"), rows(list))
        // The title carries the number of folders listed.
        assertEquals("Select folder (2)", picker.findViewById<TextView>(R.id.tvTitle).text.toString())
        // Setting the search field's text is enough to filter; no submit is needed.
        picker.findViewById<TextView>(R.id.etSearch).text = "doubt"
        waitUntil { list.adapter?.itemCount == 1 && rows(list) == listOf("Doubt sessions") }
    }

    @Test
    fun theFolderPickerWithoutCoursesCloses() {
        signIn(1)
        // With no course ids in the intent the picker shows a toast and finishes at once.
        val picker = launch<GlobalFolderActivity>(Intent(app, GlobalFolderActivity::class.java))
        assertEquals("No course found", ShadowToast.getTextOfLatestToast())
        assertTrue(picker.isFinishing)
    }
}
