/*
 * Tests the category selection screen. In the options sheet, choosing a category and tapping Next
 * asks the server for subcategories again. Done then saves the choice and shows a thank-you
 * dialog. A student's CategoriesBottomSheet is tested across a rotation. The helpers keep polling,
 * because the sheet's view and its rows appear only after server answers on other threads.
 */
package co.valmera.app

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import categories.CategoriesBottomSheet
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import dialogs.AlertDialog2

@RunWith(RobolectricTestRunner::class)
class CategoriesTest : AppTest() {

    /**
     * The fragment is looked up by its tag on each poll, because its view and list exist only once
     * the sheet has been created and filled. The helper returns the list once it holds at least
     * one item.
     */
    private fun sheetList(screen: CategoryActivity, tag: String = "OptionsBottomSheet"): RecyclerView {
        var list: RecyclerView? = null
        waitUntil {
            list = screen.supportFragmentManager.findFragmentByTag(tag)?.view?.findViewById(R.id.recycler_view)
            (list?.adapter?.itemCount ?: 0) > 0
        }
        return list!!
    }

    /** Waits until the sheet lists the category, then taps its chip. */
    private fun tap(list: RecyclerView, name: String) {
        var chip: TextView? = null
        waitUntil {
            // Measuring and laying the list out in a 1000×2000 box binds the rows that fit. Rows
            // outside it give no view holder, and mapNotNull skips them.
            list.measure(0, 0)
            list.layout(0, 0, 1000, 2000)
            chip = (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it) }
                .map { it.itemView.findViewById<TextView>(R.id.tv_name) }.firstOrNull { it.text == name }
            chip != null
        }
        chip!!.performClick()
    }

    @Test
    fun aSubCategoryChosenAfterNextIsSavedAndTheThankYouNamesTheUser() {
        signIn(1)
        dataManager.setUserName("Tara Singh")
        val screen = launch<CategoryActivity>(CategoryActivity::class.java)
        val sheet = screen.supportFragmentManager.findFragmentByTag("OptionsBottomSheet")!!
        tap(sheetList(screen), "Competitive exams")
        val submit = sheet.requireView().findViewById<Button>(R.id.submit_button)
        assertEquals("Next", submit.text.toString())
        submit.performClick()
        // Next triggers a second categories request, so two requests show the subcategories were
        // asked for.
        waitUntil { requests("chat/categories") == 2 }
        // The same submit button is reused, and its label turns from Next to Done.
        tap(sheetList(screen), "JEE")
        assertEquals("Done", submit.text.toString())
        submit.performClick()
        // The server is read under its lock, because it records requests on its own threads.
        waitUntil { synchronized(server) { server.array("categorySelections").size() } == 1 }
        val saved = server.array("categorySelections")[0].asJsonObject
        assertEquals(1, saved["userId"].asInt)
        // The ids are compared as a set, so the order they are saved in is not checked.
        assertEquals(setOf(30, 31), saved["categoryIds"].asJsonArray.map { it.asInt }.toSet())
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog2)?.isShowing == true }
        val texts = ArrayList<String>()
        collectTexts(ShadowDialog.getLatestDialog().window!!.decorView, texts)
        assertTrue(texts.toString(), texts.contains("Thank you, Tara Singh!"))
    }

    @Test
    fun doneWithNoSubCategoryAsksForOne() {
        signIn(1)
        val screen = launch<CategoryActivity>(CategoryActivity::class.java)
        val sheet = screen.supportFragmentManager.findFragmentByTag("OptionsBottomSheet")!!
        tap(sheetList(screen), "Competitive exams")
        val submit = sheet.requireView().findViewById<Button>(R.id.submit_button)
        submit.performClick()
        waitUntil { requests("chat/categories") == 2 }
        submit.performClick()
        assertEquals("Please select any subcategory", ShadowToast.getTextOfLatestToast())
        // When nothing is saved, the key is never created in the server's state.
        assertEquals(false, server.state.has("categorySelections"))
    }

    @Test
    fun aStudentsCategorySheetOpenAtARotationIsOpenedAgainWithItsCategories() {
        signIn(2)
        val screen = launch<CategoryActivity>(Intent(app, CategoryActivity::class.java).putExtra("IS_FROM_STUDENT", true))
        sheetList(screen, "CategoriesBottomSheet")
        // The rebuilt screen must list the categories again and hold exactly one sheet, not one
        // restored and one added anew.
        val rotated = recreate(screen)
        sheetList(rotated, "CategoriesBottomSheet")
        assertEquals(1, rotated.supportFragmentManager.fragments.filterIsInstance<CategoriesBottomSheet>().size)
    }

    /**
     * The walk is depth-first and collects every TextView's text, including those inside nested
     * groups.
     */
    private fun collectTexts(view: android.view.View, into: MutableList<String>) {
        if (view is TextView) into.add(view.text.toString())
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), into)
    }
}
