/*
 * Follows a document upload from the free resources hub into a study material folder. The hub is
 * started from a plain activity and the "Algebra notes" folder is opened. A PDF is then handed
 * back as if it had been picked, and it must show in the folder's list, in the server's folder
 * attachments and through exactly one upload request. Each next screen is reached by capturing the
 * intent it was started with and launching it.
 */
package co.valmera.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.common.freeresources.studymaterial.folderdetail.FolderDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FolderDetailTest : AppTest() {

    /**
     * Depth-first search of a view tree for the first TextView whose text equals the given string;
     * returns null if none matches.
     */
    private fun View.withText(text: String): TextView? = when (this) {
        is TextView -> takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    private fun documents(folder: FolderDetailActivity) = folder.findViewById<RecyclerView>(R.id.rv_documents).texts()

    @Test
    fun attachedPdfIsUploadedIntoTheFolder() {
        signIn(1)
        // Granted ahead so the attach flow does not stop at a media permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO)
        // A bare activity, used only to call FreeResourcesActivity.start and capture the intent it
        // starts.
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        FreeResourcesActivity.start(home, app.getString(R.string.view_pager_free_resource_study_material), null)
        val hub: FreeResourcesActivity = launch(nextStarted(home)!!)
        val pager = hub.findViewById<ViewPager>(R.id.view_pager)
        waitUntil { pager.withText("Algebra notes") != null }
        pager.withText("Algebra notes")!!.performClick()
        val folder: FolderDetailActivity = launch(nextStarted(hub)!!)
        waitUntil { documents(folder) == listOf("Chapter 1.pdf") }

        folder.findViewById<View>(R.id.layout_add_attachment).performClick()
        folder.attachSheetText(R.string.attach_document).performClick()
        val picker = nextStarted(folder)!!
        // Copies a local PDF into the cache directory as the file the picker returns.
        val pdf = File(app.cacheDir, "Week 2.pdf").apply { writeBytes(File("stubs/files/chapter1.pdf").readBytes()) }
        // The picker's result gives the chosen files as a list of URIs under SELECTED_DOCS.
        shadowOf(folder).receiveResult(picker, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("SELECTED_DOCS", arrayListOf(Uri.fromFile(pdf))))
        waitUntil { documents(folder) == listOf("Chapter 1.pdf", "Week 2.pdf") }
        val attachments = server.state.getAsJsonArray("freeFolders")[0].asJsonObject.getAsJsonArray("attachments")
        assertEquals("Week 2.pdf", attachments[1].asJsonObject.get("name").asString)
        // Exactly one request reached the attachments endpoint of folder 30.
        assertEquals(1, requests("free-resources/folders/30/attachments"))
    }

    private fun FolderDetailActivity.attachSheetText(text: Int): TextView {
        // The attach options sheet is the latest dialog; the option is found by its text in the
        // window's view tree.
        val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        return sheet.window!!.decorView.withText(getString(text))!!
    }
}
