/*
 * Tests the students tab of the batch hub. The tab holds an active and an inactive list, each
 * counted in its tab title. It covers search across both lists, the permission and premium checks
 * that gate adding students, accepting a join request, and adding students through the add screen.
 * Each test changes the server's users and batches before opening the hub.
 */
package co.valmera.app

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.ui.tutor.batchdetails.students.BatchStudentsFragment
import co.valmera.app.ui.tutor.batchdetails.students.RequestedStudentsActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.AddStudentsActivity
import com.google.gson.JsonObject
import premium.PremiumDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BatchStudentsTest : AppTest() {

    private fun openStudents(): Pair<AppCompatActivity, BatchStudentsFragment> {
        signIn(1)
        val hub = launch<AppCompatActivity>(batchDetailsIntent().putExtra("PARAM_BATCH_CODE", "ABC123"))
        val tab = { hub.supportFragmentManager.fragments.filterIsInstance<BatchStudentsFragment>().firstOrNull() }
        // Both child lists must report loaded, since the tab titles and any search result depend
        // on both.
        waitUntil { tab()?.inactiveFragment?.isLoaded == true && tab()?.activeFragment?.isLoaded == true }
        return hub to tab()!!
    }

    /**
     * Reads the title of the tab at index, where 0 is the active list and 1 the inactive one.
     */
    private fun BatchStudentsFragment.tabText(index: Int) = binding.tabLayout.getTabAt(index)!!.text.toString()

    @Test
    fun searchFiltersBothListsAndTheirCounts() {
        val (_, students) = openStudents()
        assertEquals("ACTIVE (2)", students.tabText(0))
        assertEquals("INACTIVE (1)", students.tabText(1))
        // Before any search, the inactive list holds one seeded student.
        assertEquals(listOf("Kabir Mehta"), students.inactiveFragment.getStudents().map { it.name })

        // Passing false sets the query without submitting it.
        students.binding.layoutSearchBar.searchView.setQuery("Ravi", false)
        // each list answers with both counts: wait for both lists, not only the counts
        waitUntil {
            students.tabText(0) == "ACTIVE (1)" && students.tabText(1) == "INACTIVE (0)" &&
                students.activeFragment.getStudents().map { it.name } == listOf("Ravi Kumar") &&
                students.inactiveFragment.getStudents().isEmpty()
        }
    }

    @Test
    fun coOwnerWithoutStudentPermissionCannotAddStudents() {
        // tutor 1 is a co-owner of a premium owner's batch, without the student permission
        server.state.getAsJsonArray("users").add(JsonObject().apply {
            addProperty("id", 8); addProperty("type", 3); addProperty("name", "Anil Rao"); addProperty("premiumStatus", 1)
        })
        val batch = server.state.getAsJsonArray("batches")[0].asJsonObject
        batch.addProperty("ownerId", 8)
        batch.getAsJsonObject("batchSettings").addProperty("studentManagementPermission", 0)
        val (hub, students) = openStudents()
        students.binding.buttonAddStudents.performClick()
        assertEquals("Faculty access error", ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted(hub))
    }

    @Test
    fun addStudentsWaitsForTheOwnersPremium() {
        val (hub, students) = openStudents()
        students.binding.buttonAddStudents.performClick()
        // While user 1 lacks premiumStatus 1, the add button shows the premium dialog and starts
        // nothing.
        waitUntil { hub.supportFragmentManager.findFragmentByTag(PremiumDialog.TAG) != null }
        assertNull(nextStarted(hub))

        server.user(1).addProperty("premiumStatus", 1)
        // The same click is repeated on a newly opened hub after the server's user 1 gets
        // premiumStatus 1. This time it starts the add screen.
        val (premiumHub, premiumStudents) = openStudents()
        premiumStudents.binding.buttonAddStudents.performClick()
        assertNotNull(nextStarted(premiumHub)?.component?.className?.takeIf { it.endsWith("AddStudentsActivity") })
    }

    @Test
    fun ownerAcceptsAJoinRequestAndAddsAStudent() {
        server.user(1).addProperty("premiumStatus", 1)
        val (hub, students) = openStudents()
        // Tapping the students-type label starts the requested students screen.
        students.binding.tvStudentsType.performClick()
        val requests = launch<RequestedStudentsActivity>(nextStarted(hub)!!)
        waitUntil { requests.adapter.students.map { it.name } == listOf("Neha Joshi") }
        // Accepting Neha's request empties the pending list.
        requests.onPrimaryAction(requests.adapter.students[0])
        waitUntil { requests.adapter.itemCount == 0 }

        students.binding.buttonAddStudents.performClick()
        val add = launch<AddStudentsActivity>(nextStarted(hub)!!)
        add.findViewById<EditText>(R.id.et_name)!!.setText("Arjun Nair")
        add.findViewById<EditText>(R.id.et_mobile)!!.setText("919800000009")
        add.findViewById<Button>(R.id.button_add)!!.performClick()
        waitUntil { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        // Maps each stored batch student to a name by matching its studentId with a user's
        // studentID field. The expected order puts the accepted request and then the new student
        // after the three seeded students.
        val names = server.state.getAsJsonArray("batches")[0].asJsonObject.getAsJsonArray("students")
            .map { e -> server.state.getAsJsonArray("users").first { it.asJsonObject.get("studentID")?.asInt == e.asJsonObject.get("studentId").asInt }.asJsonObject.get("name").asString }
        assertEquals(listOf("Ravi Kumar", "Asha Verma", "Kabir Mehta", "Neha Joshi", "Arjun Nair"), names)
    }

    @Test
    fun twoStudentsAddedShowInTheActiveListAtOnce() {
        server.user(1).addProperty("premiumStatus", 1)
        val (hub, students) = openStudents()
        for ((name, mobile) in listOf("Arjun Nair" to "919800000009", "Meera Das" to "919800000010")) {
            students.binding.buttonAddStudents.performClick()
            val asked = nextStarted(hub)!!
            val add = launch<AddStudentsActivity>(asked)
            add.findViewById<EditText>(R.id.et_name)!!.setText(name)
            add.findViewById<EditText>(R.id.et_mobile)!!.setText(mobile)
            add.findViewById<Button>(R.id.button_add)!!.performClick()
            waitUntil { add.isFinishing }
            // The add screen's result is passed back by hand, so the hub handles each result
            // before the next add. After two rounds the active list counts 4.
            shadowOf(hub).receiveResult(asked, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        }
        waitUntil {
            // Waits for the count and the names together, since the title can change before the
            // list is rebound.
            students.tabText(0) == "ACTIVE (4)" &&
                students.activeFragment.getStudents().map { it.name } == listOf("Ravi Kumar", "Asha Verma", "Arjun Nair", "Meera Das")
        }
    }
}
