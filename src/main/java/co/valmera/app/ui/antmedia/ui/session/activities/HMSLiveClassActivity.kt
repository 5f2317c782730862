package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import com.bumptech.glide.Glide
import jc.hide
import jc.show
import y3.h_2
import ot.a_2
import java.util.ArrayList

/**
 * All view changes run on the main thread, so this may be called from any thread.
 */
fun HMSLiveClassActivity.initPollData(isAutoPlay: Boolean) {
    launchOnMainThread {
        if (isAutoPlay) {
            // Results from any earlier poll are dropped before the new poll starts, so the list
            // only holds answers for this one.
            pollResults = ArrayList()
            // With no created poll, nothing else runs: no countdown, and the poll is not marked
            // active.
            createdPoll?.let { poll ->
                // Poll duration is in seconds; a missing value falls back to one minute
                startPollCountdown((poll.duration ?: 60) * 1000L)
                roomState.setPollActive(true)
                mLiveSessionViewModel.showPoll(createdPoll, true)
            }
        }
    }
}

fun HMSLiveClassActivity.showNetworkToastMessage(message: String) {
    launchOnMainThread {
        binding?.networkToast?.root?.let { root ->
            root.show()
        }
        binding?.networkToast?.tvToastMessage?.text = message
        binding?.networkToast?.ivNetworkStatus?.let { imageView ->
            Glide.with(this@showNetworkToastMessage).load(R.drawable.ic_network_failed_loading).into(imageView)
        }
        // Only in the go-live state is the go-live tag shown at half opacity in place of the live
        // tag, so it reads as paused while the network is down.
        if (mLiveSessionViewModel.isGoLive()) {
            binding?.layoutControls?.let { layoutControls ->
                layoutControls.tvGoLiveTag.alpha = 0.5f
                layoutControls.tvGoLiveTag.show()
                layoutControls.tvLiveTag.hide()
            }
        }
    }
}

fun HMSLiveClassActivity.showMicStatus() {
    launchOnMainThread {
        if (mLiveSessionViewModel.isGoLive()) {
            // Going live resets the muted flag, and the mic icon is then shown clickable.
            isMicMuted = false
            binding?.layoutControls?.let { layoutControls ->
                layoutControls.tvLiveTag.show()
                layoutControls.tvGoLiveTag.hide()
                layoutControls.tvDuration.hide()
            }
        }
        binding?.layoutControls?.ivMuteStatus?.show()
        binding?.layoutControls?.ivMuteStatus?.setImageDrawable(h_2.f(resources, R.drawable.ic_new_mic, theme))
        binding?.layoutControls?.ivMuteStatus?.isClickable = true
    }
}

class StringListTypeToken : a_2<ArrayList<String>>()
