package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.view.View
import androidx.core.view.isVisible
import androidx.media3.exoplayer.analytics.AnalyticsListener
import co.valmera.app.ui.base.BaseActivity
import actions.ActionHandler
import utils.AppConstants
import co.valmera.app.databinding.ActivityLiveSessionBinding
import device.DeviceUtils
import jc.ViewUtils
import player.LivePlayerListener

class LiveSessionActivity : BaseActivity(), LivePlayerListener, View.OnClickListener, ActionHandler.ActionListener {

    private var autoHideTimer: CountDownTimer? = null
    private var binding: ActivityLiveSessionBinding? = null

    // On phones, hides the control bar unless the overlay view is showing.
    private fun hideControls() {
        // A null binding or overlay counts as not visible, so only a visible overlay blocks
        // hiding. Tablets never hide the controls here.
        if (!DeviceUtils.isTablet(resources) && binding?.overlayView?.isVisible != true) {
            updateVideoPlaceholder()
            binding?.controlBar?.controlIcon?.let {
                ViewUtils.hide(it)
            }

            binding?.controlBar?.controlText?.let {
                ViewUtils.hide(it)
            }
            // Cancel the auto-hide timer so it does not fire again after the controls are already
            // hidden.
            autoHideTimer?.cancel()
            onControlsHidden()
        }
    }

    /**
     * Audio sink errors are received but not acted on here.
     */
    override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) {
    }

    /**
     * Audio codec errors are received but not acted on here.
     */
    override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {
    }

    companion object IntentFactory {
        /**
         * Optional values such as isTrialClass or isAgora may be null. A null is stored under its
         * key, and a typed reader then falls back to its own default.
         */
        fun createIntent(context: Context, isTutor:Boolean, sessionID:String, isDeeplink: Boolean,  isExistingSession:String?= null, whoCalledMe:String, isTrialClass:Boolean?= false, isAgora:Int?, paramList: String?= null, screenType:String?= null, paramVideoType:Boolean ?= true, paramMicType:Boolean ?= true, paramCameraType:Int?= null, paramPCSession:Boolean?= false, paramSessionType:Int = AppConstants.EntityType.BATCH.value, shouldUseNewServices:Boolean): Intent {
            // These key strings must match the keys used when the extras are read back.
            return Intent(context, LiveSessionActivity::class.java)
                .putExtra("PARAM_IS_TUTOR", isTutor)
                .putExtra("LIVE_SESSION_ID", sessionID)
                .putExtra("PARAM_IS_DEEPLINK", isDeeplink)
                .putExtra("PARAM_IS_EXISTING_SESSION", isExistingSession)
                .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
                .putExtra("PARAM_IS_TRIAL_CLASS", isTrialClass)
                .putExtra("PARAM_IS_AGORA", isAgora)
                .putExtra("PARAM_LIST", paramList)
                .putExtra("PARAM_SCREEN_TYPE", screenType)
                .putExtra("PARAM_VIDEO_TYPE", paramVideoType)
                .putExtra("PARAM_MIC_TYPE", paramMicType)
                .putExtra("PARAM_CAMERA_TYPE", paramCameraType)
                .putExtra("PARAM_PC_SESSION", paramPCSession)
                .putExtra("PARAM_TYPE", paramSessionType)
                .putExtra("PARAM_NEW_SERVICES_ENABLED",shouldUseNewServices)

        }
    }
}
