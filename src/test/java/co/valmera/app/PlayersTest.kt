/*
 * Covers the two video players and the track picker. The offline test encrypts known bytes into
 * app storage, launches the offline player and checks that it plays a decrypted copy in the cache
 * directory. The online test checks that a streamed URL plays with controls. The dialog test feeds
 * one video group and two audio groups into TrackSelectionDialog on a bare host activity and
 * checks the override it reports.
 */
package co.valmera.app

import android.net.Uri
import android.widget.CheckedTextView
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.ui.PlayerView
import co.valmera.app.ui.common.offline.manager.CustomTrackSelectionView
import co.valmera.app.ui.common.offline.manager.TrackSelectionDialog
import co.valmera.app.ui.common.offline.player.ExoPlayerActivity
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import com.google.android.material.tabs.TabLayout
import crypto.FileDecryptor
import models.ContentItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayersTest : AppTest() {

    /**
     * Shared check that the player's current item is the given URI and that it will play once
     * ready. It also checks that the view shows controls for this same player instance.
     */
    private fun assertPlaying(player: androidx.media3.exoplayer.ExoPlayer?, view: PlayerView, uri: String) {
        assertEquals(Uri.parse(uri), player!!.currentMediaItem!!.localConfiguration!!.uri)
        assertTrue(player.playWhenReady)
        assertTrue(view.useController && view.player === player)
    }

    @Test
    fun downloadedVideoPlaysOffline() {
        signIn(2)
        // Bytes 0 to 63 give known content that the decrypted copy must match byte for byte.
        val video = ByteArray(64) { it.toByte() }
        val file = File(app.filesDir, "v1.mp4").apply { FileDecryptor.encryptTo(app, video.inputStream(), this) }
        val content = ContentItem().apply {
            id = "v1"; name = "Lesson 1"; url = server.baseUrl() + "files/v1.mp4"; filePath = file.path; isEncrypted = 1
        }
        val activity: ExoPlayerActivity = launch(ExoPlayerActivity.createIntent(app, content, null, null))
        // The played URI is read back rather than predicted, because the player is handed a
        // decrypted copy, not the encrypted file; that copy's parent must be the cache directory.
        val played = activity.player!!.currentMediaItem!!.localConfiguration!!.uri
        assertPlaying(activity.player, activity.findViewById(R.id.playerView), played.toString())
        assertEquals(app.cacheDir.path, File(played.path!!).parent)
        assertTrue(video.contentEquals(File(played.path!!).readBytes()))
    }

    @Test
    fun onlineVideoStreamsWithControls() {
        signIn(2)
        val url = server.baseUrl() + "files/lesson.mp4"
        val activity: OnlineExoPlayerActivity = launch(OnlineExoPlayerActivity.createIntent(app, url, "Lesson", null))
        assertPlaying(activity.player, activity.findViewById(R.id.playerView), url)
    }

    @Test
    fun trackDialogShowsATabPerTypeAndAppliesTheChoice() {
        // Builds a non-adaptive group in which every format is marked handled and none is
        // selected.
        fun group(vararg formats: Format) = Tracks.Group(TrackGroup(*formats), false,
            IntArray(formats.size) { C.FORMAT_HANDLED }, BooleanArray(formats.size))
        val video = group(Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(640).setHeight(360).build())
        val english = group(Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage("en").build())
        val hindi = group(Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage("hi").build())
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var chosen: TrackSelectionParameters? = null
        val dialog = TrackSelectionDialog.newInstance(R.string.track_selection_title, Tracks(listOf(video, english, hindi)),
            TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT, true, false, { chosen = it }, { }, false)
        dialog.show(host.supportFragmentManager, TrackSelectionDialog.TAG)
        waitUntil { dialog.view != null }

        // Three groups give two tabs, video and audio, because tabs follow track type and both
        // audio groups share one.
        assertEquals(2, dialog.requireView().findViewById<TabLayout>(R.id.track_selection_dialog_tab_layout).tabCount)
        val audio = dialog.fragments.get(C.TRACK_TYPE_AUDIO).requireView().findViewById<CustomTrackSelectionView>(R.id.exo_track_selection_view)
        // Only CheckedTextView children are track rows; the last one is the Hindi group, the last
        // audio group passed in.
        val rows = (0 until audio.childCount).map { audio.getChildAt(it) }.filterIsInstance<CheckedTextView>()
        rows.last().performClick()
        dialog.requireView().findViewById<android.view.View>(R.id.track_selection_dialog_ok_button).performClick()

        // After OK, the parameters passed to the callback override only the Hindi group.
        assertEquals(setOf(hindi.mediaTrackGroup), chosen!!.overrides.keys)
    }
}
