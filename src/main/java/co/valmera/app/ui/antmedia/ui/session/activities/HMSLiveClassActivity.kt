/*
 * Adds UI-thread helpers to the live session activity for starting an auto-played poll, showing a
 * network failure banner and restoring the mic indicator. Each helper posts its work through
 * runOnUiThread and reads shared activity state: binding, createdPoll and the view model's live
 * flag.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import com.bumptech.glide.Glide
import extensions.hide
import extensions.show
import androidx.core.content.res.ResourcesCompat
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

typealias HMSLiveClassActivity = LiveSessionActivity

/**
 * When isAutoPlay is false nothing happens; otherwise pollResults is cleared even when no poll has
 * been created.
 */
fun HMSLiveClassActivity.initPollData(isAutoPlay: Boolean) {
    runOnUiThread {
        if (isAutoPlay) {
            pollResults = ArrayList()
            // For example, a 30-second poll starts a 30000 ms timer before the poll is shown and
            // handed to the view model.
            createdPoll?.let { poll ->
                // Poll duration is in seconds; a missing value falls back to one minute
                startPollTimer((poll.duration ?: 60) * 1000L)
                setPollVisible(true)
                mLiveSessionViewModel.setPollData(createdPoll, true)
            }
        }
    }
}

fun HMSLiveClassActivity.showNetworkToastMessage(message: String) {
    runOnUiThread {
        binding?.layoutNetworkToast?.root?.let { root ->
            root.show()
        }
        binding?.layoutNetworkToast?.tvNetworkMessage?.text = message
        binding?.layoutNetworkToast?.ivNetworkStatus?.let { imageView ->
            Glide.with(this@showNetworkToastMessage).load(R.drawable.ic_network_failed_loading).into(imageView)
        }
        // While live, the Go Live tag is shown at half opacity in place of the Live tag.
        if (mLiveSessionViewModel.isLiveStarted()) {
            binding?.layoutControls?.let { layoutControls ->
                layoutControls.tvGoLiveTag.alpha = 0.5f
                layoutControls.tvGoLiveTag.show()
                layoutControls.tvLiveTag.hide()
            }
        }
    }
}

fun HMSLiveClassActivity.showMicStatus() {
    runOnUiThread {
        if (mLiveSessionViewModel.isLiveStarted()) {
            isAudioMuted = false
            binding?.layoutControls?.let { layoutControls ->
                layoutControls.tvLiveTag.show()
                layoutControls.tvGoLiveTag.hide()
                layoutControls.tvSessionTimer.hide()
            }
        }
        // The mic icon is shown and made clickable whether or not the session is live.
        binding?.layoutControls?.ivMuteStatus?.show()
        binding?.layoutControls?.ivMuteStatus?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_mic, theme))
        binding?.layoutControls?.ivMuteStatus?.isClickable = true
    }
}

/**
 * Gson needs this subclass to capture the generic ArrayList<String> type, which erasure would
 * otherwise lose at runtime.
 */
class StringListTypeToken : TypeToken<ArrayList<String>>()
