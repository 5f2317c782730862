/*
 * Follows the app from its launcher screen to each screen it starts in turn, then reports the last
 * one. Each round peeks for a started intent, waiting up to three seconds, and launches it with
 * the base class's launch. When nothing starts in time, the AssertionError from waitUntil ends the
 * loop. The settled screen's visible texts are printed depth-first, and its window is drawn with
 * native graphics into a PNG.
 */
package co.valmera.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric (README: "Start"): the server stand-in runs, the app is
 * launched from its launcher and each screen it opens is followed; the first screen that stays is
 * printed and drawn to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {

    @Test
    fun start() {
        var activity: Activity = launchApp()
        while (true) {
            val next = try {
                // The peek leaves the intent queued, so nextStarted can take it. A timeout here is
                // the normal way the loop ends.
                waitUntil(3) { nextStartedPeek(activity) != null }
                nextStarted(activity)!!
            } catch (settled: AssertionError) {
                break
            }
            activity = launch(next)
        }
        println("First screen: ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
        val root = activity.window.decorView
        // Width and height are at least 1 because createBitmap rejects zero sizes, which a root
        // without layout would have.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    private fun nextStartedPeek(activity: Activity) = org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity()

    private fun texts(view: View): List<String> = when {
        // A hidden view, or one with no part on screen, contributes nothing, and neither do its
        // children.
        view.visibility != View.VISIBLE || !view.getGlobalVisibleRect(android.graphics.Rect()) -> emptyList()
        // Blank or null texts are dropped.
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
