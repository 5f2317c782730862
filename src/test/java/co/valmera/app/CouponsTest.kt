/*
 * Covers the tutor's coupon screens: creating a coupon through the discount, code and course
 * steps, refusing short or taken codes, reading a coupon's details and making it inactive, listing
 * a private coupon's students, and opening the share screen. Each step starts the next through an
 * intent, which next waits for and returns so that the test can launch it as the following
 * activity. Results are checked both on screen and in the server's coupons array, which coupon
 * searches by exact code.
 */
package co.valmera.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType
import co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing
import co.valmera.app.ui.tutor.couponManagement.couponShare.CouponShare
import co.valmera.app.ui.tutor.couponManagement.couponStudentDetails.CouponStudentDetails
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import java.util.concurrent.CountDownLatch
import server.RoutesCoupons

@RunWith(RobolectricTestRunner::class)
class CouponsTest : AppTest() {

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    private fun type(screen: Activity, id: Int, value: String) {
        // Setting the text fires the view's text watchers as typing would, which is what runs the
        // length and availability checks on the code.
        screen.findViewById<TextView>(id).text = value
    }

    /**
     * Returns null when no coupon has exactly this code.
     */
    private fun coupon(code: String) = server.state.getAsJsonArray("coupons").map { it.asJsonObject }
        .firstOrNull { it.get("code").asString == code }

    /** The next screen the activity started, once it has started one. */
    private fun next(screen: Activity): Intent {
        var intent: Intent? = null
        // The test polls because the screen may start the next one only after a server answer.
        waitUntil { intent = nextStarted(screen); intent != null }
        return intent!!
    }

    private fun createCouponStep(): CreateCoupon {
        signIn(1)
        // The bundle extra is an empty JSON object, so no choices from earlier steps are carried
        // in.
        return launch(Intent(app, CreateCoupon::class.java).putExtra("PARAM_COUPON_BUNDLE", "{}"))
    }

    @Test
    fun aFlatCouponWithoutEndIsCreatedAndItsDetailsOpen() {
        signIn(1)
        val listing = launch<CouponListing>(CouponListing::class.java)
        listing.findViewById<View>(R.id.btnCreateCoupon).performClick()
        val discount = launch<CouponCreateDiscountType>(next(listing))
        type(discount, R.id.discountAmount, "100")
        // With unlimitedRow tapped, the saved coupon's endDateTime is expected to be "-1".
        discount.findViewById<View>(R.id.unlimitedRow).performClick()
        discount.findViewById<View>(R.id.submitButton).performClick()

        val create = launch<CreateCoupon>(next(discount))
        type(create, R.id.editOfferName, "Summer")
        // The code is entered in lower case with a space, and the test expects it saved as SAVE10.
        type(create, R.id.couponCode, "save 10")
        // The code is unlimited in total, but each student may use it only once.
        create.findViewById<View>(R.id.llCodeUnlimited).performClick()
        type(create, R.id.editStudentMaximum, "1")
        // Next is pressed only after the availability tick shows.
        waitUntil { create.findViewById<View>(R.id.ivCodeAvailable).visibility == View.VISIBLE }
        create.findViewById<View>(R.id.btnNext).performClick()

        val courses = launch<CouponCourseDetails>(next(create))
        // On this course step the button reads Finish, and tapping it saves the coupon.
        assertEquals("Finish", text(courses, R.id.btnSubmit))
        courses.findViewById<View>(R.id.btnSubmit).performClick()
        // By the time the details screen is started, the coupon is already saved and the toast has
        // been shown.
        val details = next(courses)

        assertEquals("Coupon created successfully", ShadowToast.getTextOfLatestToast())
        val saved = coupon("SAVE10")!!
        assertEquals("Summer", saved.get("name").asString)
        assertEquals("FLAT", saved.get("discountType").asString)
        assertEquals(100.0, saved.get("amount").asDouble, 0.0)
        assertEquals("-1", saved.get("endDateTime").asString)
        assertEquals("PUBLIC", saved.get("couponType").asString)
        // No course was picked, and the coupon applies to all courses.
        assertTrue(saved.get("applicableToAllCourses").asBoolean)
        assertEquals(CouponDetails::class.java.name, details.component!!.className)
        val screen = launch<CouponDetails>(details)
        waitUntil { text(screen, R.id.tvCouponCode) == "SAVE10" }
        assertEquals("Active", text(screen, R.id.tvStatus))
    }

    @Test
    fun aCodeShorterThanFiveCharactersIsRefused() {
        val create = createCouponStep()
        // Three characters are under the five-character minimum, and the error shows as soon as
        // the text is set.
        type(create, R.id.couponCode, "AB1")
        assertEquals("Coupon code atleast 5 char", text(create, R.id.tvCouponCodeError))
        assertEquals(View.VISIBLE, create.findViewById<View>(R.id.tvCouponCodeError).visibility)
    }

    @Test
    fun aLimitedTotalWithUnlimitedUsesPerStudentGoesOn() {
        val create = createCouponStep()
        type(create, R.id.editOfferName, "Summer")
        type(create, R.id.couponCode, "SAVE10")
        // Five uses in total and unlimited uses per student, the reverse of the first test's
        // limits.
        type(create, R.id.editCodeMaximum, "5")
        create.findViewById<View>(R.id.llStudentUnlimited).performClick()
        waitUntil { create.findViewById<View>(R.id.ivCodeAvailable).visibility == View.VISIBLE }
        create.findViewById<View>(R.id.btnNext).performClick()
        assertEquals(CouponCourseDetails::class.java.name, next(create).component!!.className)
    }

    @Test
    fun aTakenCodeIsNotAvailableAndNextIsDisabled() {
        val create = createCouponStep()
        // welcome50 matches the existing WELCOME50 coupon and is reported as taken.
        type(create, R.id.couponCode, "welcome50")
        waitUntil { text(create, R.id.tvCouponCodeError) == "Coupon code not available" }
        assertFalse(create.findViewById<Button>(R.id.btnNext).isEnabled)
    }

    @Test
    fun detailsComeFromTheServerAndMakeInactiveIsSaved() {
        signIn(1)
        val listing = launch<CouponListing>(CouponListing::class.java)
        val list = listing.findViewById<ListView>(R.id.listCoupons)
        waitUntil { list.count == 2 }
        // Tapping position 1, the second of the two listed coupons, opens WELCOME50.
        list.performItemClick(null, 1, 1)
        val screen = launch<CouponDetails>(next(listing))
        waitUntil { text(screen, R.id.tvCouponCode) == "WELCOME50" }
        assertEquals("Active", text(screen, R.id.tvStatus))
        assertEquals("Unlimited in coupon", text(screen, R.id.tvEndDate))
        assertEquals("3", text(screen, R.id.tvOverallUsageValue))
        assertEquals("100", text(screen, R.id.tvUsagePerStudent))
        assertEquals("1", text(screen, R.id.tvUsageLimit))
        // each row's label stands by its own value: a public coupon for every course
        assertEquals("Students" to "All", text(screen, R.id.tvRedeemedUsage) to text(screen, R.id.tvRedeemedUsageValue))
        assertEquals("Courses" to "All", text(screen, R.id.tvRemainingUsage) to text(screen, R.id.tvRemainingUsageValue))

        screen.findViewById<View>(R.id.llMakeInactive).performClick()
        // The confirmation is an AndroidX AlertDialog, and its positive button confirms.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { text(screen, R.id.tvStatus) == "Inactive" }
        assertEquals("Coupon inactivated", ShadowToast.getTextOfLatestToast())
        // The server now stores the coupon as inactive.
        assertFalse(coupon("WELCOME50")!!.get("active").asBoolean)
    }

    @Test
    fun aPrivateCouponsStudentsAreListed() {
        signIn(1)
        // The details screen is opened directly by code, without going through the listing.
        val details = launch<CouponDetails>(Intent(app, CouponDetails::class.java).putExtra("PARAM_COUPON_CODE", "FRIENDS10"))
        waitUntil { text(details, R.id.tvCouponCode) == "FRIENDS10" }
        details.findViewById<View>(R.id.tvTotalStudents).performClick()
        // the list's answer comes after the screen's first frames, as over a network
        RoutesCoupons.studentsGate = CountDownLatch(1)
        try {
            val students = launch<CouponStudentDetails>(next(details))
            // The screen runs for 100 ms of main-looper time before the answer is released.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            RoutesCoupons.studentsGate!!.countDown()
            waitUntil { text(students, R.id.tvStudentCount) == "Student list (2)" }
            assertEquals(2, students.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        } finally {
            RoutesCoupons.studentsGate = null
        }
    }

    @Test
    fun theShareScreenOpensWithItsPresenter() {
        signIn(1)
        val screen = launch<CouponShare>(CouponShare::class.java)
        // The presenter has the screen attached as its view as soon as the screen is launched.
        assertNotNull(screen.presenter.mvpView)
        assertEquals(screen, screen.presenter.mvpView)
    }
}
