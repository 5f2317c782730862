/*
 * Runs the live session preview through an ActivityController kept in a field so the After hook
 * can pause it. Every test opens the same preview intent for session 401 with the front lens. With
 * camera and audio granted, the tests check the camera toggle, the start button and the lens
 * spinner; with nothing granted, a denied prompt closes the screen.
 */
package co.valmera.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Spinner
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.antmedia.ui.session.activities.SessionPreviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SessionPreviewTest : AppTest() {

    private var controller: ActivityController<SessionPreviewActivity>? = null

    // the microphone's frame reader runs until the screen pauses: pause it so no later test gets its frames
    @After
    fun pauseThePreview() {
        controller?.pause()
    }

    /**
     * setup drives the activity to resumed, and the controller is stored first so the pause in the
     * After hook reaches it.
     */
    private fun open() = Robolectric.buildActivity(SessionPreviewActivity::class.java, preview()).also { controller = it }.setup().get()

    private fun preview() = SessionPreviewActivity.Launcher.createIntent(app, true, "401", false, null, "LIVE", false,
        CameraSelector.LENS_FACING_FRONT, "Algebra live", 3, false)

    @Test
    fun cameraTurnsOffToTheAvatarAndStartOpensTheRoom() {
        signIn(1)
        // Permissions are granted before open so the preview can start streaming at launch.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val screen = open()
        val camera = screen.findViewById<PreviewView>(R.id.previewView)
        assertTrue(camera.isStreaming)
        screen.findViewById<android.view.View>(R.id.ivCamera).performClick()
        assertFalse(camera.isStreaming)
        // the avatar and the message are on screen in the camera's place
        assertTrue(screen.findViewById<android.view.View>(R.id.ivTutorAvatar).isShown)
        assertTrue(screen.findViewById<TextView>(R.id.tvDisabledMessage).isShown)
        assertEquals("You has turned off their video", screen.findViewById<TextView>(R.id.tvDisabledMessage).text.toString())
        screen.findViewById<TextView>(R.id.btnStart).performClick()
        // Start opens LiveSessionActivity with the same session id, 401, and finishes the preview.
        val room = nextStarted(screen)!!
        assertEquals(LiveSessionActivity::class.java.name, room.component!!.className)
        assertEquals("401", room.getStringExtra("LIVE_SESSION_ID"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theLensPickedInTheSpinnerIsShown() {
        signIn(1)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val screen = open()
        screen.findViewById<Spinner>(R.id.spinnerCamera).setSelection(0)
        // Idling the main looper delivers the spinner's selection, so the camera provider sees the
        // change before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Position 0 of the spinner is the back lens, a switch away from the front lens the intent
        // asked for.
        assertEquals(CameraSelector.LENS_FACING_BACK, ProcessCameraProvider.getInstance(app).get().lensFacing)
    }

    @Test
    fun refusedPermissionsCloseThePreview() {
        signIn(1)
        // No permissions were granted, so the screen prompts and the prompt is answered as denied.
        val screen = open()
        answerPermissionPrompt(screen, PackageManager.PERMISSION_DENIED)
        assertEquals("Camera storage permission required", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }
}
