package co.valmera.app.ui.antmedia.ui.session.activities

import analytics.AnalyticsTracker
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import bus.AnalyticsEvent
import cache.LiveSessionCache
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingDataV3
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.ui.base.BaseActivity
import com.google.android.material.snackbar.Snackbar
import co.valmera.app.databinding.ActivityLiveSessionBinding
import events.LiveEntityEvent
import extensions.gone
import extensions.hide
import extensions.visible
import helpers.ViewHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import options.OptionsAdapter
import org.webrtc.RendererCommon
import player.LivePlayerListener
import utils.DisplayUtils
import mj.Logger
import utils.ShareHelper
import viewmodel.LiveSessionViewModel2

class LiveSessionActivity : BaseActivity(), LivePlayerListener, View.OnClickListener,
    OptionsAdapter.ActionListener {

    private var snackbar3: Snackbar? = null
    private var expectedDuration: Long = 0
    private var isFullScreen = false
    private var connectionStartTime: Long = 0
    private var isRecordingStarted = false
    private var isTutor = false
    private var binding: ActivityLiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel2
    private var sessionId = -1
    private var isFirstLoad = true
    private var lastMessage = ""
    private var batchCode: String? = ""
    private var isHostFlag: Boolean? = false
    private var agoraType: Int? = -1
    private var entityName: String? = ""
    private var paramList = ParamList()

    /**
     * Moves the student from the zero-lag stream to the HLS player,
     * unless zero-lag is still active.
     */
    fun switchStudentToHls() {
        Logger.d("LiveSessionActivity", "switchStudentToHls: zeroLag?: ${mLiveSessionViewModel.isZeroLag()}")
        if (!mLiveSessionViewModel.isZeroLag()) {
            mLiveSessionViewModel.setZeroLag(false)
            mLiveSessionViewModel.setWebRtcEnabled(false)
            // postValue lets observers learn that WebRTC is off even when this runs off the main
            // thread.
            mLiveSessionViewModel.webRtcLiveData().postValue(false)
            // The WebRTC player is released before the HLS player starts, so the two never play at
            // the same time.
            releaseWebRtcPlayer()
            initHlsPlayer()
            // These control updates are queued with zero delay, so they run after the player swap
            // above.
            runWithDelay({
                if (mLiveSessionViewModel.isHandRaiseActive())
                    setHandRaiseVisibility(true)
                binding?.layoutLiveControls?.ivScreenToggle?.visible()
                binding?.layoutLiveControls?.tvStatus?.hide()
                binding?.tvConnectionMessage?.visible()
                binding?.tvConnectionMessage?.text = getString(R.string.rejoining_the_live_session)
            }, 0)
        }
    }

    fun endLiveSession() {
        Logger.d("LiveSessionActivity", "endLiveSession: ")
        stopSessionTimers()
        // Students only send a leave event. Anyone else ends the class for the session and waits
        // for the response before finishing.
        if (mLiveSessionViewModel.isStudent()) {
            val entityEvent = LiveEntityEvent(paramList.entityName, sessionId)
            mLiveSessionViewModel.sendLeaveEvent(entityEvent)
        } else {
            // The observer is registered before endLiveClass is called, so the response cannot
            // arrive unobserved. It is bound to this activity's lifecycle.
            mLiveSessionViewModel.endLiveClassResponse().observe(this) {
                getLoadingDialog()?.dismiss()
                baseDialog?.dismiss()
                leaveDialog?.dismiss()
                Logger.d("LiveSessionActivity", "insides endLiveSession tutor end: ")
                (application as ValmeraApplication).getEventBus().send(AnalyticsEvent(isHostFlag))
                it.data?.shareabilityDialog?.let { event ->
                    (application as ValmeraApplication).getEventBus().send(event)
                }
                // Finishing waits 500 ms, after every dialog is dismissed and the analytics and
                // shareability events have gone out.
                delayedFinish(500L)
            }
            mLiveSessionViewModel.endLiveClass(sessionId, null, agoraType)
        }
    }

    /**
     * This function helps us to check whether we are showing the Live Session Fragment or not
     *
     * */
    fun isShowingLiveSessionFragment(): Boolean {
        val isShowing = binding?.liveSessionFragmentContainer?.isVisible == true
        Logger.d("LiveSessionActivity", "isShowingLiveSessionFragment: $isShowing")
        return isShowing
    }

    /**
     * This function is used to parse session data
     * @param sessionData contains session data
     * */
    fun setSessionData(sessionData: ExistingDataV3) {
        sessionData.run {
            this@LiveSessionActivity.expectedDuration = this.expectedDuration
            // Derived from the expected duration with 300 added. For example, an expected duration
            // of 3600 gives a connection start time of 3900.
            connectionStartTime = this@LiveSessionActivity.expectedDuration + 300L
            // Only the value 1 enables full screen. Any other value, including 0, leaves it false.
            isFullScreen = this.isWeb == 1
            // As with isWeb, only an isSchedule of 1 marks recording as started.
            isRecordingStarted = this.isSchedule == 1
            entityName = this.title
            this@LiveSessionActivity.batchCode = this.batchCode
            this.type?.let {
                mLiveSessionViewModel.setSessionType(ShareHelper.getInstance().resolveType(it))
            }
            mLiveSessionViewModel.setLocalLogEnabled(this.isLocalLogEnabled)
            this.streamKey?.let { mLiveSessionViewModel.setStreamKey(it) }
        }

        // An empty title leaves the current text in place. A null title is not equal to "", so it
        // still gets applied.
        if (entityName != "")
            binding?.layoutLiveControls?.tvTitle?.text = entityName
    }

    fun switchStudentViewToZeroLagLive() {
        Logger.d("LiveSessionActivity", "switchStudentViewToZeroLagLive: ")
        // Only students are switched, and the switch runs on the main dispatcher.
        if (!isTutor) {
            lifecycleScope.launch(Dispatchers.Main) {
                zeroLagViewSwitch()
            }
        }
    }

    fun exitSession(isForcefulKill: Boolean) {
        // Finishing is posted to the main dispatcher. The analytics event, the cache clear and
        // closeActivity below still run first in this call.
        lifecycleScope.launch(Dispatchers.Main) {
            finishActivityCoroutine()
        }
        (application as ValmeraApplication).getEventBus().send(AnalyticsEvent(isHostFlag))
        LiveSessionCache.clear()
        // A forceful kill skips the normal session-left handling but still closes the activity.
        if (!isForcefulKill) {
            onSessionLeft()
        }
        closeActivity()
    }

    /**
     * This function helps us to check whether the snackbar is currently showing
     * the `Waiting for video`, `No Internet` or `Tutor facing connectivity issues` message
     * */
    fun isShowingConnectivitySnackbar(): Boolean {
        // True only while the snackbar is shown and the last message matches one of the three
        // connectivity strings.
        return (snackbar3?.isShown == true && lastMessage == getString(R.string.waiting_for_video)) ||
                (snackbar3?.isShown == true && lastMessage == getString(R.string.no_internet_error)) ||
                (snackbar3?.isShown == true && lastMessage == getString(R.string.tutor_facing_connectivity_issues))
    }

    fun setFitScreenView() {
        Logger.d("LiveSessionActivity", "setFitScreenView: ")
        binding?.sidePanel?.visible()
        resetVideoLayout()
        showBottomControls(true)
        showTopControls(true)
        binding?.layoutLiveControls?.root?.visible()
        binding?.layoutLiveControls?.ivScreenToggle?.setImageDrawable(
            ViewHelper.getDrawable(
                resources,
                R.drawable.ic_new_maximize,
                null
            )
        )
        // The same 16 dp margin goes on all four sides of the video container.
        val marginVal = DisplayUtils.dpToPx(16f)
        binding?.videoContainer?.apply {
            val params = (layoutParams as ConstraintLayout.LayoutParams)
            // These !! calls only run inside videoContainer's apply, which is reached when binding
            // is non-null.
            params.startToStart = binding?.parentLayout?.id!!
            params.endToStart = binding?.sidePanel?.id!!
            params.topToTop = binding?.parentLayout?.id!!
            params.bottomToBottom = binding?.parentLayout?.id!!
            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            // A width of 0 makes the container stretch between the parent start and the side
            // panel.
            params.width = 0
            params.marginStart = marginVal
            params.marginEnd = marginVal
            params.topMargin = marginVal
            params.bottomMargin = marginVal
            layoutParams = params
            setBackgroundResource(R.drawable.less_rounded_corners)
        }

        // The scaling type name is stored in the view model along with being applied to the
        // renderer.
        val type = RendererCommon.ScalingType.SCALE_ASPECT_FILL
        mLiveSessionViewModel.setScalingType(type.name)
        binding?.surfaceViewRenderer?.setScalingType(type)
    }

    /**
     * Shows the hand raise view; stops the zero-lag view first when it is active.
     * */
    fun switchToHandRaiseView() {
        Logger.d("LiveSessionActivity", "switchToHandRaiseView: isWebRtc requested:")
        lifecycleScope.launch {
            // Zero-lag is stopped before the hand raise view is shown, but only when it is active.
            if (mLiveSessionViewModel.isZeroLagViewActive()) stopZeroLagView()
            showHandRaiseView()
            // The renderer is only made visible when the camera is on.
            if (mLiveSessionViewModel.mediaState().cam)
                binding?.surfaceViewRenderer?.visible()
            binding?.layoutLiveControls?.ivScreenToggle?.visible()
            binding?.layoutLiveControls?.tvStatus?.hide()
        }
    }

    fun isTutorSession(): Boolean = isTutor

    fun setFullScreenView() {
        Logger.d("LiveSessionActivity", "setFullScreenView: ")
        mLiveSessionViewModel.analyticsTracker()
            ?.track(AnalyticsTracker.ClickSource.FULLSCREEN, mLiveSessionViewModel.sessionAnalyticsInfo())
        binding?.sidePanel?.gone()
        applyVideoVisibility()

        binding?.layoutLiveControls?.ivScreenToggle?.setImageDrawable(
            ViewHelper.getDrawable(
                resources,
                R.drawable.ic_new_minimize,
                null
            )
        )
        binding?.layoutLiveControls?.root?.gone()

        binding?.videoContainer?.apply {
            val params = (layoutParams as ConstraintLayout.LayoutParams)
            params.startToStart = binding?.parentLayout?.id!!
            params.endToEnd = binding?.parentLayout?.id!!
            params.topToTop = binding?.parentLayout?.id!!
            params.bottomToBottom = binding?.parentLayout?.id!!
            // Clearing the side panel constraint lets the container reach the parent end. Without
            // it, the container would stay bound to the hidden panel.
            params.endToStart = ConstraintLayout.LayoutParams.UNSET
            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            params.width = ConstraintLayout.LayoutParams.MATCH_PARENT
            params.marginStart = 0
            params.marginEnd = 0
            params.topMargin = 0
            params.bottomMargin = 0
            layoutParams = params
            // The rounded background is removed before the background is set to plain black.
            setBackgroundResource(0)
            setBackgroundColor(resources.getColor(R.color.black))
        }
    }

    fun onPermissionDenied() {
        showToast(getString(R.string.required_permission), 1)
        closeActivity()
    }

    fun closeActivity() {
        finish()
    }

}
