/*
 * Tests editing one profile section. The Basic Information section from server.state is turned
 * into an InfoAdapterModel with Gson and passed in a Bundle, the same way the profile's info tab
 * passes it, for user 2. openSection lays the list out tall enough that all five field rows are
 * bound, so field can find a row by its title. Saving goes through menu option_1: a valid change
 * reaches the server, and a malformed PAN does not.
 */
package co.valmera.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.studentprofile.info.InfoAdapterModel
import co.valmera.app.ui.common.edituserprofile.EditUserProfile
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditProfileSectionTest : AppTest() {

    /**
     * The first section of the first profile section group is Basic Information.
     */
    private fun basicInformation() = server.state.getAsJsonArray("profileSections")[0].asJsonObject
        .getAsJsonArray("sections")[0].asJsonObject

    /** Opens the student's Basic Information section as the profile's info tab does. */
    private fun openSection(): Pair<EditUserProfile, RecyclerView> {
        signIn(1)
        val section = Gson().fromJson(basicInformation(), InfoAdapterModel::class.java)
        // The model goes into a Bundle under PARAMS_DATA, and that bundle is then put into the
        // intent under the same key.
        val bundle = Bundle().apply { putParcelable("PARAMS_DATA", section) }
        val screen = launch<EditUserProfile>(Intent(app, EditUserProfile::class.java)
            .putExtra("PARAMS_DATA", bundle).putExtra("USER_ID", 2))
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view_subsections)
        // The adapter must hold five fields before the list is laid out.
        waitUntil { list.adapter?.itemCount == 5 }
        // room for every field, as a tall screen shows them
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        // RecyclerView only attaches rows that fit on screen, so five children confirm that the
        // tall layout bound every field.
        assertEquals(5, list.childCount)
        return Pair(screen, list)
    }

    /**
     * Returns the value field of the row whose title matches, and throws if no row matches.
     */
    private fun field(list: RecyclerView, title: String) = (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.title).text.toString() == title }.findViewById<EditText>(R.id.value)

    @Test
    fun aChangedFieldIsSavedOnTheServer() {
        val (screen, list) = openSection()
        assertEquals("Valmera High School", field(list, "School name").text.toString())
        field(list, "School name").setText("Valmera Public School")
        shadowOf(screen).clickMenuItem(R.id.option_1)
        waitUntil { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The saved subsection is found by its key school_name, not by the title shown on screen.
        val school = basicInformation().getAsJsonArray("subSections").map { it.asJsonObject }.first { it.get("key").asString == "school_name" }
        assertEquals("Valmera Public School", school.get("value").asString)
    }

    @Test
    fun aMalformedPanIsRefused() {
        val (screen, list) = openSection()
        field(list, "PAN number").setText("ABC123")
        shadowOf(screen).clickMenuItem(R.id.option_1)
        // Runs the main looper so the validation toast has been shown before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("PAN number should valid", ShadowToast.getTextOfLatestToast())
        // No request reached users/2/profile, so the invalid PAN blocked the save.
        assertEquals(0, requests("users/2/profile"))
    }
}
