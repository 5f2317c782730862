/*
 * Robolectric tests that drive the store screens against the test server: a category's course
 * listing, the store tab of the tutor home, course detail, the bundle checkout, the recipient and
 * sub-category pickers, a radio filter and the store web view. Each test signs in, launches a
 * screen with the extras it reads and waits for server-backed text to appear. It then taps views
 * and checks the next started intent, a toast, the activity's result or the JSON the server
 * recorded. The row and views helpers reach rows that exist only after layout and fields inside
 * dialogs. The @After hook clears the cached bottom tabs so that a home launched later in the same
 * process fetches its own.
 */
package co.valmera.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity
import co.valmera.app.ui.common.videostore.courseListing.CourseListingActivity
import co.valmera.app.ui.common.videostore.editCourse.subcategorySelection.MultiItemSelectActivity
import co.valmera.app.ui.common.videostore.genericfilters.allfilters.AllFiltersActivity
import co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt.RecommendReceiptActivity
import co.valmera.app.ui.common.videostore.webview.StoreWebViewActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoreTest : AppTest() {

    /** The store tab test's home tabs stay cached in the process: later homes fetch their own. */
    @After
    fun forgetHomeTabs() = appstate.AppState.setBottomTabsResponse(null)

    /**
     * Reads a TextView's current text as a String. An id that is missing from the screen fails
     * with a NullPointerException rather than yielding empty text.
     */
    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** The row at a position of a list, once the list has laid it out. */
    private fun row(list: RecyclerView, position: Int): View {
        // A RecyclerView binds view holders only while it lays out, so each poll measures and lays
        // it out at a fixed 1080x1920. A position whose row does not fit in that height is never
        // bound, and the wait cannot succeed for it.
        waitUntil {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(position) != null
        }
        // Nothing relays out between the last poll and this lookup, so the holder the poll just
        // found is still there for the !!.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Pre-order, depth-first list of the view and every descendant. Tests use it to find a
     * dialog's EditText by type when its id is not known.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * PARAM_QUERY_PARAM carries a raw query string such as "categoryId=[520,521]"; one test passes
     * an empty one.
     */
    private fun courses(tab: String, query: String) = launch<CourseListingActivity>(Intent(app, CourseListingActivity::class.java)
        .putExtra("PARAM_TAB_CATEGORY_ID", tab).putExtra("PARAM_QUERY_PARAM", query))

    @Test
    fun aCategorysCoursesListAndATapOpensTheCourse() {
        signIn(2)
        val screen = courses("510", "categoryId=[520,521]")
        // The total-count text is the readiness signal: once it reads "2 courses" the response has
        // been applied, so the visibility checks below see the loaded state and not the initial
        // one.
        waitUntil { text(screen, R.id.tv_total_count) == "2 courses" }
        val list = screen.findViewById<RecyclerView>(R.id.rv_courses)
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ll_no_courses).visibility)
        assertEquals("Algebra Masterclass", row(list, 0).findViewById<TextView>(R.id.tv_course_name).text.toString())
        row(list, 0).performClick()
        // The tap's intent is read back rather than launched, so the test checks only the target
        // class and that course 501 is passed.
        val next = nextStarted(screen)!!
        assertEquals(CourseDetailActivity::class.java.name, next.component!!.className)
        assertEquals(501, next.getIntExtra("PARAM_COURSE_ID", -1))
    }

    @Test
    fun theTutorHomesStoreTabOpensACategorysCourses() {
        signIn(1)
        // Five tabs, with SCREEN_STORE fourth. The bottom menu's size and the selection made below
        // depend on this order.
        val tabs = com.google.gson.JsonParser.parseString("""[{"name": "Batches", "screen": "SCREEN_BATCHES"},
            {"name": "Timetable", "screen": "SCREEN_TIMETABLE"}, {"name": "Chats", "screen": "SCREEN_CHATS"},
            {"name": "Store", "screen": "SCREEN_STORE"}, {"name": "Profile", "screen": "SCREEN_PROFILE"}]""")
        // Seeds the tab list under the "homeTabs" key "3" while holding the server's monitor.
        synchronized(server) { server.state.getAsJsonObject("homeTabs").add("3", tabs) }
        // a home shows the tabs an earlier home fetched in this process
        appstate.AppState.setBottomTabsResponse(null)
        // The home is reached as on a cold start: the splash's intent is launched as the login
        // landing, and the intent that screen starts is launched as the home.
        val splash = launchApp<KSplashActivity>()
        var next: Intent? = null
        waitUntil { next = nextStarted(splash); next != null }
        val home = launch<HomeActivity>(nextStarted(launch<LoginLandingActivity>(next!!))!!)
        waitUntil { home.binding.bottomView.menu.size() == 5 }
        // Selects item id 3. The test expects this to be the Store entry, fourth in the seeded
        // list, because the categories list appears after it.
        home.binding.bottomView.selectedItemId = 3
        // The ?. chain keeps polling until the store fragment's list exists and its adapter is
        // set.
        waitUntil { home.findViewById<RecyclerView>(R.id.rv_categories)?.adapter?.itemCount == 3 }
        val category = row(home.findViewById(R.id.rv_categories), 0)
        // The category row's item view is itself the TextView, so it is cast directly instead of
        // searched.
        assertEquals("Mathematics", (category as TextView).text.toString())
        category.performClick()
        val listing = nextStarted(home)!!
        assertEquals(CourseListingActivity::class.java.name, listing.component!!.className)
        // "Mathematics" leads to tab category "510", the same id the listing test passes directly.
        assertEquals("510", listing.getStringExtra("PARAM_TAB_CATEGORY_ID"))
    }

    @Test
    fun aCategoryWithoutCoursesShowsTheEmptyState() {
        signIn(2)
        // Category 512 with an empty query returns no courses, so the empty layout replaces the
        // list.
        val screen = courses("512", "")
        waitUntil { text(screen, R.id.tv_total_count) == "0 courses" }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ll_no_courses).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rv_courses).visibility)
    }

    @Test
    fun aCourseNotBoughtShowsItsPriceAndBuyingUnpaidKeepsItNotBought() {
        signIn(2)
        val screen = launch<CourseDetailActivity>(Intent(app, CourseDetailActivity::class.java).putExtra("PARAM_COURSE_ID", 501))
        // Course 501's figures: a price of 1000 with a discount of 200 shown as "-200" leaves a
        // total of 800, which the buy button shows with two decimals as "800.00".
        waitUntil { text(screen, R.id.tv_total_amount) == "800" }
        assertEquals("1000", text(screen, R.id.tv_price))
        assertEquals("-200", text(screen, R.id.tv_discount))
        assertEquals("Buy now for 800.00", text(screen, R.id.tv_buy_now))
        screen.findViewById<View>(R.id.tv_buy_now).performClick()
        val checkout = nextStarted(screen)!!
        // Builds and sets up the pay activity from the checkout intent without any payment taking
        // place. Whatever result it holds after setup is handed back to the detail screen as if
        // the checkout had ended. That result must produce the error toast and no purchase, and
        // the buy layout stays visible.
        val pay = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, checkout).setup().get()
        shadowOf(screen).receiveResult(checkout, shadowOf(pay).resultCode, shadowOf(pay).resultIntent)
        assertEquals("Error occurred", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.state.getAsJsonArray("storePurchases").size())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layout_buy_now).visibility)
    }

    @Test
    fun aCourseWithoutAnIdIsNotLoaded() {
        signIn(2)
        // No PARAM_COURSE_ID extra is given, so the screen shows the toast and finishes during
        // launch.
        val screen = launch<CourseDetailActivity>(Intent(app, CourseDetailActivity::class.java))
        assertEquals("Error loading, try again", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    /**
     * JSON passed as the COURSE_OVERVIEW_MODEL string extra by both bundle checkout tests: course
     * 501 with discount 200, price 1000 and total 800, and a single state.
     */
    private val overview = """{"details":{"id":501,"name":"Algebra Masterclass","discount":200.0},
            "priceDetails":{"coursePrice":1000,"totalAmount":800},"states":[{"id":1,"name":"Maharashtra"}]}"""

    @Test
    fun theCheckoutShowsTheOverviewsTotalsAndAsksForAState() {
        signIn(2)
        val screen = launch<RecommendBundleCourseActivity>(Intent(app, RecommendBundleCourseActivity::class.java)
            .putExtra("COURSE_ID", 501).putExtra("COURSE_OVERVIEW_MODEL", overview))
        // The price fields are filled synchronously from the extra, but the submit label appears
        // later and is waited for.
        assertEquals("1000", text(screen, R.id.tv_course_price))
        assertEquals("800", text(screen, R.id.tv_total_amount))
        waitUntil { text(screen, R.id.btn_submit) == "Pay 800" }
        screen.findViewById<View>(R.id.btn_submit).performClick()
        // Without PARAM_STATE, Pay first creates an order on the server and then shows a dialog.
        // Its bottom button refuses to go on until a state is chosen, and no checkout starts.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btn_bottom) != null }
        assertEquals(1, server.state.getAsJsonArray("storeOrders").size())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_bottom).performClick()
        assertEquals("Select your state", ShadowToast.getTextOfLatestToast())
        assertEquals(null, nextStarted(screen))
    }

    @Test
    fun anUnpaidBundleCheckoutClosesWithoutBuying() {
        signIn(2)
        val screen = launch<RecommendBundleCourseActivity>(Intent(app, RecommendBundleCourseActivity::class.java)
            .putExtra("COURSE_ID", 501).putExtra("COURSE_OVERVIEW_MODEL", overview).putExtra("PARAM_STATE", "Maharashtra"))
        waitUntil { text(screen, R.id.btn_submit) == "Pay 800" }
        screen.findViewById<View>(R.id.btn_submit).performClick()
        var checkout: Intent? = null
        waitUntil { checkout = nextStarted(screen); checkout != null }
        // The same unpaid hand-back as in the course detail test. Here the bundle screen finishes
        // and still records no purchase.
        val pay = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, checkout).setup().get()
        shadowOf(screen).receiveResult(checkout, shadowOf(pay).resultCode, shadowOf(pay).resultIntent)
        assertTrue(screen.isFinishing)
        assertEquals(0, server.state.getAsJsonArray("storePurchases").size())
    }

    @Test
    fun twoRecipientsPickedComeBackAndNoneIsRefused() {
        signIn(1)
        val screen = launch<RecommendReceiptActivity>(RecommendReceiptActivity.createIntent(app, 501, "Recommend", 1, arrayListOf()))
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // At least two recipients must be loaded, because rows 0 and 1 are tapped below.
        waitUntil { list.adapter!!.itemCount >= 2 }
        screen.findViewById<View>(R.id.btn_done).performClick()
        // The snackbar is attached inside the activity's hierarchy, so its text view is found
        // through the screen by the Material library's id.
        waitUntil { screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals("Please select atleast one recipient", screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        row(list, 0).performClick()
        row(list, 1).performClick()
        screen.findViewById<View>(R.id.btn_done).performClick()
        // The selection comes back in row order. Tapping a row toggles it, and the first Done
        // press is refused because nothing has been picked yet.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val picked = shadowOf(screen).resultIntent.getParcelableArrayListExtra<RecommendUser>("extra_selected_items")!!
        assertEquals(listOf("Ravi Kumar", "Asha Verma"), picked.map { it.name })
    }

    @Test
    fun aSubCategoryAddedToACategoryIsOnTheServerAndPicked() {
        signIn(1)
        // Opens the picker for category 510 with nothing preselected; the server has two
        // sub-categories for it.
        val screen = launch<MultiItemSelectActivity>(MultiItemSelectActivity.createIntent(app, arrayListOf(), arrayListOf(), 1, 510, 0, "Sub categories"))
        waitUntil { screen.findViewById<RecyclerView>(R.id.rvItems)?.adapter?.itemCount == 2 }
        // The menu's option_1 opens the add dialog tagged TAG_ADD_SUBC. The wait covers the
        // fragment being added and its dialog being shown.
        shadowOf(screen).clickMenuItem(R.id.option_1)
        waitUntil { (screen.supportFragmentManager.findFragmentByTag("TAG_ADD_SUBC") as? DialogFragment)?.dialog?.isShowing == true }
        val dialog = (screen.supportFragmentManager.findFragmentByTag("TAG_ADD_SUBC") as DialogFragment).dialog as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("Algebra")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The new name must reach the server's sub-category list before the picker's list grows
        // from 2 to 3.
        waitUntil { server.state.getAsJsonArray("storeSubCategories").any { it.asJsonObject.get("name").asString == "Algebra" } }
        waitUntil { screen.findViewById<RecyclerView>(R.id.rvItems).adapter!!.itemCount == 3 }
        screen.findViewById<View>(R.id.btnDone).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val picked = shadowOf(screen).resultIntent.getParcelableArrayListExtra<NameId>("param_selected_items")!!
        // Only the newly added sub-category is returned as picked, not the two that were already
        // listed.
        assertEquals(listOf("Algebra"), picked.map { it.name })
    }

    @Test
    fun thePickerWithoutACategoryIsAnError() {
        signIn(1)
        // Without a category extra the picker shows a toast and finishes at launch.
        val screen = launch<MultiItemSelectActivity>(Intent(app, MultiItemSelectActivity::class.java))
        assertEquals("Error in selection", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aRadioFilterKeepsOnlyTheLastPick() {
        signIn(1)
        val screen = launch<AllFiltersActivity>(Intent(app, AllFiltersActivity::class.java)
            .putExtra("EXTRA_TYPE_ID", 1).putExtra("EXTRA_TYPE", "radio").putExtra("EXTRA_TITLE", "Language"))
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.adapter!!.itemCount == 3 }
        row(list, 0).performClick()
        row(list, 1).performClick()
        // The rows are CompoundButtons themselves. Tapping row 1 after row 0 unchecks row 0, so
        // exactly one row stays checked.
        assertEquals(listOf(false, true, false), (0..2).map { (row(list, it) as CompoundButton).isChecked })
        screen.findViewById<View>(R.id.btn_done).performClick()
        // getSerializableExtra returns Serializable, so the map type cannot be checked at runtime;
        // the suppression covers that cast.
        @Suppress("UNCHECKED_CAST")
        val picked = shadowOf(screen).resultIntent.getSerializableExtra("SELECTED_IDS") as HashMap<Int, NameId>
        // 531 is the id behind the second row, the only one still checked.
        assertEquals(setOf(531), picked.keys)
    }

    @Test
    fun aPagesPlayVideoActionOpensThePlayerAtTheSeek() {
        signIn(2)
        // The page lives under the server's base URL, so the screen stays open, in contrast to the
        // external-address test.
        val screen = launch<StoreWebViewActivity>(StoreWebViewActivity.createIntent(app, server.baseUrl() + "store/page"))
        val video = """{"url":"https://videos.valmera.example/a.m3u8","name":"Lesson 1","durationInMiliSecond":600000,"videoTab":"","lastSeek":"""
        // The JSON ends at "lastSeek": and each call appends its own seek. A seek of 60000 within
        // a 600000 ms video is passed through to the player unchanged.
        screen.bridge.performAction("ACTION_PLAY_VIDEO", video + "60000}")
        val player = nextStarted(screen)!!
        assertEquals(OnlineExoPlayerActivity::class.java.name, player.component!!.className)
        assertEquals(60000L, player.getLongExtra(OnlineExoPlayerActivity.PARAM_LAST_SEEK, -1))
        // watched to the end: it plays from the start
        screen.bridge.performAction("ACTION_PLAY_VIDEO", video + "600000}")
        assertEquals(0L, nextStarted(screen)!!.getLongExtra(OnlineExoPlayerActivity.PARAM_LAST_SEEK, -1))
    }

    @Test
    fun anAddressOutsideTheAppsServerOpensInTheDevicesViewer() {
        signIn(2)
        // A URL outside the server's base is handed to an ACTION_VIEW intent, and the web view
        // screen finishes.
        val screen = launch<StoreWebViewActivity>(StoreWebViewActivity.createIntent(app, "https://example.org/page"))
        val viewer = nextStarted(screen)!!
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("https://example.org/page", viewer.dataString)
        assertTrue(screen.isFinishing)
    }
}
