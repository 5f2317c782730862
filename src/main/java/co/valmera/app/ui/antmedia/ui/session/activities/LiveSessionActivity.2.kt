package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.TimeBar
import b9.LiveSessionViewModel2
import co.valmera.app.R
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.ui.antmedia.ui.session.rtc.models.RTCConfig
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import analytics.Analytics
import c9.DeviceUtils
import jc.hide
import com.google.gson.Gson
import co.valmera.app.databinding.ActivityLiveSessionBinding
import mj.Logger
import q8.HandRaiseState
import analytics.AnalyticsTracker
import v8.SessionActions
import y8.LivePlayerListener

class LiveSessionActivity : BaseActivity(), LivePlayerListener, View.OnClickListener, SessionActions.ActionListener {

    var binding: ActivityLiveSessionBinding? = null
    var lastMessage = ""
    var snackbar3: Snackbar? = null
    var messageList = mutableListOf<String>()
    var isTutor: Boolean = false
    lateinit var mLiveSessionViewModel: LiveSessionViewModel2

    fun rejoinHMSSession() {
        Logger.d("LiveSessionActivity", "rejoinHMSSession: ")
        if (mLiveSessionViewModel.isRejoinRequired()) {
            mLiveSessionViewModel.attachActivity(this)
            val setData = if(isTutor){
                // Only the tutor sends metadata; each field is a fixed status token built from the
                // current media state, e.g. mic on gives "TUTOR_MIC_UNMUTED".
                val isTutorMicOn = if(mLiveSessionViewModel.mediaState.mic) "TUTOR_MIC_UNMUTED" else "TUTOR_MIC_MUTED"
                val tutorVideoStatus = if (mLiveSessionViewModel.mediaState.cam) "TUTOR_VIDEO_ENABLED" else "TUTOR_VIDEO_DISABLED"
                // The token is "CHAT_ENABLED" when isChatEnabled() returns false, so it reads
                // opposite to the flag passed to trackMetaData below.
                val chatDisabledStatus = if (!AnalyticsTracker.isChatEnabled()) "CHAT_ENABLED" else "CHAT_DISABLED"
                // trackMetaData receives the inverted mic and cam flags, so an unmuted mic is
                // reported as false here while the token above says unmuted.
                AnalyticsTracker.trackMetaData(
                        !mLiveSessionViewModel.mediaState.mic,
                        !mLiveSessionViewModel.mediaState.cam,
                        AnalyticsTracker.isChatEnabled(),
                        dataManager.isLiveFeatureEnabled(),
                        mLiveSessionViewModel.isHandRaisedWithTutor()
                )
                HMSMetaData(
                        chatStatus = chatDisabledStatus,
                        tutorMicStatus = isTutorMicOn,
                        tutorVideoStatus = tutorVideoStatus,
                        isHandRaisedWithTutor = mLiveSessionViewModel.isHandRaisedWithTutor()
                )

            }else null

            val rtcConfig:RTCConfig
            // A student joins with only user and room ids; the tutor's status travels as a JSON
            // string in metaData.
            if(setData!=null){
                rtcConfig =  RTCConfig(
                        userId = dataManager.getUserId().toString(),
                        roomId = mLiveSessionViewModel.getRoomId(),
                        metaData = Gson().toJson(setData)
                )
            }else {
                rtcConfig = RTCConfig(
                        userId = dataManager.getUserId().toString(),
                        roomId = mLiveSessionViewModel.getRoomId(),
                )
            }

            // Connecting happens only when the view model reports that a rejoin is required;
            // otherwise this method just logs.
            mLiveSessionViewModel.connectWithConfig(rtcConfig)

        }
    }


    @SuppressLint("WrongConstant")
    fun showSnackbar(msg: String, duration: Int, snackbarAnchor: Int) {
        // The text is kept so the dismiss callback can tell whether the muted-mic notice is
        // already the last one shown.
        lastMessage = msg
        binding?.layoutPlayerControls?.run { root.visibility = View.VISIBLE }
        val snackbar = Snackbar.make(findViewById(R.id.flSnackbarParent), msg, duration)
        // The latest snackbar is stored so getSnackbar() can check whether it is still on screen.
        snackbar3 = snackbar
        DeviceUtils.attachSnackbar(this, snackbar, snackbarAnchor, lifecycleScope, isTutor) {
            // The follow-up logic runs for every callback value except 4.
            if (it != 4) {
                if (isPollVisible()) {
                    // While a poll is visible and the connection is down, the no-internet error
                    // replaces the muted-mic notice.
                    if (!mLiveSessionViewModel.isInternetAvailable()) {
                        showError(
                            getString(R.string.no_internet_error)
                        )
                        return@attachSnackbar
                    }
                }
                // Re-show the muted-mic notice once the current snackbar is gone
                if (mLiveSessionViewModel.isMuted() && getLastMessage() != getString(R.string.tutor_muted_mic) && getSnackbar()?.isShown == false && isZeroLagLive()) {
                    showSessionSnackbar(
                        getString(R.string.tutor_muted_mic),
                        BaseTransientBottomBar.LENGTH_INDEFINITE,
                        108
                    )
                }
            }
        }
    }

    fun setStatusMessage(statusMsg: String) {
        // Once the session has started the status text is left unchanged, but the elapsed-time
        // monitors below still get the message.
        if (!mLiveSessionViewModel.isSessionStarted()) binding?.layoutPlayerControls?.tvStatus?.text = statusMsg
        if (isTutor) {
            // Tutor minute tracking waits until pending metadata is resolved.
            if (!mLiveSessionViewModel.isMetadataPending()) monitorSessionMinutes(statusMsg)
        }
        monitorSessionSeconds(statusMsg)
    }

    fun setupTimeBar() {
        binding?.layoutPlayerControls?.run {
            timeBar.apply {
                setPlayedColor(resources.getColor(R.color.colorPrimary))
                setScrubberColor(resources.getColor(R.color.white))
                setUnplayedColor(resources.getColor(R.color.color_CED5E0))
                a(object : TimeBar.OnScrubListener {
                    override fun a(timeBar: TimeBar, position: Long) {
                        // Scrubbing is flagged as in-session until onScrubStop clears it.
                        setInSession(true)
                    }

                    override fun b(timeBar: TimeBar, position: Long) {}
                    override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                        // Reaching the end of the duration counts as back at live, so the keyboard
                        // is hidden there.
                        setKeyboardVisible(position < liveExoPlayer.getDuration())
                        // The seek happens before the seek callback and time update so they see
                        // the new position.
                        liveExoPlayer.seekTo(position)
                        onPlayerSeeked()
                        updateSessionTime(position)
                        setInSession(false)
                    }
                })
            }
        }
    }

    fun setStudentRole(){
        if(mLiveSessionViewModel.isWebRtcEnabled()){
            // WebRTC sessions use a distinct student role string.
            mLiveSessionViewModel.setRole("studentwebrtc")
        } else {
            mLiveSessionViewModel.setRole("student")
        }
    }

    fun setupTutorView(tutorName: String) {
        // The tutor info panel is filled while hidden.
        binding?.layoutTutorInfo?.root?.hide()
        binding?.layoutTutorInfo?.tvTutorName?.text = tutorName
        binding?.layoutTutorInfo?.ivTutorProfile?.let { Glide.with(this).load(dataManager.getProfilePic()).into(it) }
        binding?.layoutTutorInfo?.btnTutorInfo?.setOnClickListener(::onProfileViewClick)
    }

    fun onRaiseHandClicked() {
        Logger.d(
            "LiveSessionActivity",
            "onClickBottomMenu: isHandRaised: ${mLiveSessionViewModel.isHandRaised()}"
        )
        // A started session is told the student state before the hand-raise request goes out.
        if (mLiveSessionViewModel.isSessionStarted()) notifyStudentState(false)
        Analytics.trackEvent(
            "live_class_hand_raise",
            hashMapOf<String, Any>("student_id" to dataManager.getStudentId()),
            this@LiveSessionActivity
        )
        showMessage(
            getString(R.string.hand_raise_request_has_been_submitted),
            R.drawable.ic_new_hand_raise_message
        )
        val state = HandRaiseState.HR_REQ
        // State and active flag are set before notifyHandRaise, which reads isHandRaised() for its
        // first argument.
        mLiveSessionViewModel.setHandRaiseState(state)
        mLiveSessionViewModel.setHandRaiseActive(true)
        mLiveSessionViewModel.notifyHandRaise(
            mLiveSessionViewModel.isHandRaised(),
            state
        )
    }

}
