/*
 * Backs the YouTube player screen. It builds the embedded player's options, reads the
 * organisation's screen-cast restriction from stored data, fetches the blocked apps again each
 * time the screen resumes, and posts how long a video was watched. The post is fire-and-forget:
 * the screen gets no answer, and a failure is only logged.
 */
package videoplayer

import android.app.Application
import co.valmera.app.ui.base.BaseViewModel
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import mj.Logger
import schedulers.SchedulerProvider
import utils.AppConstants

/** The secure YouTube player's model: the player's options, the cast block, the watched time. */
class YTPlayerViewModel(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /** YouTube's own controls, related videos and annotations are hidden under the app's controls. */
    fun getPlayerOptions(): IFramePlayerOptions =
        IFramePlayerOptions.Builder().controls(0).rel(0).ivLoadPolicy(3).build()

    /** The organisation forbids showing its videos on a second screen. */
    fun shouldBlockExternalDisplay() = dataManager.getRestrictScreenCast() == AppConstants.FlagValue.YES.value

    /** The blocked apps are fetched again; the screen saves them and checks the device. */
    fun onScreenResumed() = fetchBlockedPackages()

    /**
     * Not kept with the model's other calls: the screen posts this while closing, after those
     * are disposed.
     */
    fun postWatchedDuration(seconds: Long, videoId: String, source: String, sourceId: String) {
        // The body names the video and where it was opened from (source and sourceId). Duration is
        // in seconds, as the caller measured it.
        val body = JsonObject().apply {
            addProperty("duration", seconds)
            addProperty("videoId", videoId)
            addProperty("source", source)
            addProperty("sourceId", sourceId)
        }
        // There is no observeOn: neither callback touches a view, and a failure goes only to the
        // log, so the user never sees it.
        dataManager.postWatchedDuration(dataManager.getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .subscribe({ }, { Logger.e("YTPlayerViewModel", "postWatchedDuration: " + it.message) })
    }
}
