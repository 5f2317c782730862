package co.valmera.app.ui.antmedia.ui.session.activities

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.ui.base.BaseActivity
import c9.DeviceUtils
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import co.valmera.app.databinding.ActivityLiveSessionBinding
import mc.ConfirmDialogFactory
import mc.ConfirmDialogFragment
import mj.Logger
import a9.AppServices
import b9.LiveSessionViewModel2
import nx.CompletableCollector
import y8.LivePlayerListener
import v8.BuyPopupFragment

class LiveSessionActivity : BaseActivity(), LivePlayerListener, View.OnClickListener, BuyPopupFragment.ActionListener {
    companion object {
        private const val TAG = "LiveSessionActivity"

        private const val KEY_ROLE_TYPE = "0"
    }

    @Inject
    lateinit var viewModelFactory: CompletableCollector
    lateinit var mLiveSessionViewModel: LiveSessionViewModel2
    private var binding: ActivityLiveSessionBinding? = null
    private var hlsUrl: String? = null
    private var entityType: String? = null

    private var cameraType = -1
    private var isTutor = false

    fun handleJoinSessionResponse(v: JoinHMSSessionResponseModel) {
        hlsUrl = v.data.hlsUrl
        Logger.d(TAG, "joinHMSSession: response received: url: $hlsUrl")
        if (isTutor) {
            // Posted with zero delay so the progress dialog is shown on a later loop pass, after
            // this handler returns.
            runWithDelay({
                setProgressMessage(getString(R.string.joining_the_live_session))
                showProgress()
            }, 0)
        }
        Logger.d(TAG, "joinHMSSession: response received: url: $hlsUrl")
        Logger.d(TAG, "joinHMSSession: token received")

        mLiveSessionViewModel.setStreamKey(v.data.streamKey)
        mLiveSessionViewModel.setToken(v.data.token)
        mLiveSessionViewModel.setMeetingUrl(v.data.meetingUrl)
        mLiveSessionViewModel.setRejoinDelay(v.data.rejoinDelay)
        mLiveSessionViewModel.setSeekbar(v.data.seekbar)
        entityType = v.data.entityType
        // Mirror mode is only ever switched on here; a false flag leaves whatever mode was already
        // set.
        if (v.data.screenMirroring) {
            mLiveSessionViewModel.setMirrorMode(1)
        }
        mLiveSessionViewModel.setEchoCancellation(v.data.echoCancellation)
        mLiveSessionViewModel.setDoubleStudentCount(v.data.doubleStudentCount)
        // The session UI is built after stream, mirror, echo and student-count settings are
        // stored, so it reads those values rather than defaults.
        initSessionUi()

        mLiveSessionViewModel.setHideStudentCount(v.data.hideStudentCount)
        setStatusTextVisible(v.data.hideStudentCount)

        v.data.metadata?.session?.let {
            mLiveSessionViewModel.setNoChats(it.noChats)
        }
        mLiveSessionViewModel.setHybridSession(v.data.hybridSession)
        // A hybrid session always disables zero lag and hand raise, ignoring the flags sent in the
        // response.
        if (v.data.hybridSession) {
            mLiveSessionViewModel.setZeroLag(false)
            mLiveSessionViewModel.setAllowHandraise(false)
        } else {
            // Use the values from the join response when hybridSession is false
            mLiveSessionViewModel.setZeroLag(v.data.zeroLag)
            val handRaiseAllowed = v.data.allowHandraise
            mLiveSessionViewModel.setAllowHandraise(handRaiseAllowed)
            // Only the role matching KEY_ROLE_TYPE gets the hand-raise control enabled and shown;
            // other roles keep only the allow flag.
            if (mLiveSessionViewModel.getRoleType() == KEY_ROLE_TYPE) {
                mLiveSessionViewModel.setHandRaiseEnabled(handRaiseAllowed)
                mLiveSessionViewModel.setHandRaiseVisible(handRaiseAllowed)
            }
        }
        // A first join (session neither active nor joined) always initialises the SDK; on a rejoin
        // only a tutor re-initialises, while others fall back to HLS playback if a URL was
        // returned, and mic/cam state is pushed back from the view model.
        if (!mLiveSessionViewModel.isSessionActive() && !mLiveSessionViewModel.isJoined()) {
            initHmsSdk(v.data.token)
        } else {
            if (isTutor) {
                initHmsSdk(v.data.token)
            } else {
                hlsUrl?.let {
                    playHlsUrl(it)
                }
            }
            AppServices.getInstance().updateMicCam(
                mLiveSessionViewModel.getMediaState().mic,
                mLiveSessionViewModel.getMediaState().cam
            )
        }
        mLiveSessionViewModel.setLoading(false)

        setupPlayerView()

        hideHandRaiseIfNeeded()

        mLiveSessionViewModel.setDualVideos(v.data.dualVideos)

        // Metadata is applied two seconds later, after the SDK/player set up above has had time to
        // start; applying it immediately would act on views and state not yet initialised.
        runWithDelay({ applyMetaDataState(v.data.metadata) }, 2000L)
    }

    fun showCancelHandRaiseDialog(message: Boolean) {
        val dialog: ConfirmDialogFragment
        // Tablets and phones build the dialog through different factories; the button labels and
        // message are the same.
        if (DeviceUtils.isTablet(resources)) {
            dialog = ConfirmDialogFactory.create(
                getString(R.string.cancel),
                getString(R.string.ok),
                getString(R.string.cancel_hand_raise_message),
                null
            )
        } else {
            dialog = ConfirmDialogFragment.create(
                getString(R.string.cancel),
                getString(R.string.ok),
                getString(R.string.cancel_hand_raise_message),
                null
            )
        }
       // Ok only dismisses the dialog and cancel does nothing, so the hand raise itself is not
       // withdrawn here.
       val listener = object : HandRaiseWithdrawDialogListener {
           override fun onOkButtonCLicked(message: Boolean) {
               dialog.dismiss()
           }

           override fun onCancel() {

           }
       }
        dialog.setListener(listener)
        dialog.show(supportFragmentManager, getString(R.string.exit))
    }

    fun adjustVideoAspectRatio(width: Int, height: Int) {
        // Delayed 100 ms so the player view has been laid out and reports a non-zero width.
        runWithDelay({
            Logger.d(TAG, "handleExoViewAspectRatio: ")
            if (shouldResizePlayer()) {
                val currentWidth = binding?.playerView?.width
                // Adjust the height based on the aspect ratio
                Logger.d(TAG, "handleExoViewAspectRatio: currentWidth: $currentWidth")
                currentWidth?.let {
                    // Height is 0.56 of the current width, close to 16:9; for example a 1080 px
                    // wide view becomes 604 px tall. The width and height arguments are not used.
                    Logger.d(TAG, "handleExoViewAspectRatio: setting ht to: ${(it * 0.56).toInt()}")
                    binding?.playerView?.apply {
                        // The params are written back through layoutParams so the view requests a
                        // new layout with the new height.
                        val layoutParams = layoutParams as ConstraintLayout.LayoutParams
                        layoutParams.height = (it * 0.56).toInt()
                        this.layoutParams = layoutParams
                    }
                }

            }
        }, 100)
    }

    fun handleJoinSessionResponseV3(v: JoinHmsSessionResponseV3) {
        hlsUrl = v.data.hms.hlsUrl
        Logger.d(TAG, "joinHMSSession: response received: url: $hlsUrl")
        // The title and progress message are posted to a later loop pass; the title is set
        // regardless of zero-lag mode.
        runWithDelay({
            if (isZeroLagLive()) {
                setProgressMessage(getString(R.string.joining_the_live_session))
                showProgress()

            }

            binding?.layoutToolbar?.tvTitle?.text = v.data.title
        }, 0)
        Logger.d(TAG, "joinHMSSession: response received: url: $hlsUrl")
        Logger.d(TAG, "joinHMSSession: token received")
        mLiveSessionViewModel.setStreamKey(v.data.hms.streamKey)
        mLiveSessionViewModel.setSeekbar(v.data.hms.seekbar)

        mLiveSessionViewModel.setToken(v.data.hms.token)
        // A missing meeting URL is stored as an empty string so the setter never receives null.
        mLiveSessionViewModel.setMeetingUrl(v.data.hms.meetingUrl ?: "")
        mLiveSessionViewModel.setRejoinDelay(v.data.hms.rejoinDelay)
        mLiveSessionViewModel.setTitle(v.data.title)
        if (v.data.hms.screenMirroring) {
            mLiveSessionViewModel.setMirrorMode(1)
        }
        mLiveSessionViewModel.setEchoCancellation(v.data.hms.echoCancellation)
        mLiveSessionViewModel.setDoubleStudentCount(v.data.hms.doubleStudentCount)
        entityType = v.data.entityType
        initSessionUi()

        mLiveSessionViewModel.setHideStudentCount(v.data.hms.hideStudentCount)
        setStatusTextVisible(v.data.hms.hideStudentCount)
        mLiveSessionViewModel.setHybridSession(v.data.hms.hybridSession)
        if (v.data.hms.hybridSession) {
            mLiveSessionViewModel.setZeroLag(false)
            mLiveSessionViewModel.setAllowHandraise(false)
        } else {
            // Use the values from the join response when hybridSession is false
            mLiveSessionViewModel.setZeroLag(v.data.hms.zeroLag)
            val handRaiseAllowed = v.data.hms.allowHandraise
            mLiveSessionViewModel.setAllowHandraise(handRaiseAllowed)
            if (mLiveSessionViewModel.getRoleType() == KEY_ROLE_TYPE) {
                mLiveSessionViewModel.setHandRaiseEnabled(handRaiseAllowed)
                mLiveSessionViewModel.setHandRaiseVisible(handRaiseAllowed)
            }
        }
        // Unlike the V2 handler, this path has no HLS fallback: when the session is already active
        // a non-tutor starts neither the SDK nor a player here.
        if (mLiveSessionViewModel.isSessionActive()) {
            if (isTutor) {
                initHmsSdk(v.data.hms.token)
            }
        } else {
            initHmsSdk(v.data.hms.token)
        }
        mLiveSessionViewModel.setLoading(false)

        setupPlayerView()

        hideHandRaiseIfNeeded()
        mLiveSessionViewModel.setDualVideos(v.data.dualVideos)

        runWithDelay({ applyMetaDataState(v.data.metadata) }, 2000L)
    }

    fun startSessionWithMessage(message: String) {
        // The toast job is started on the IO dispatcher inside lifecycleScope, so it is cancelled
        // when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            ConnectedToastMessageJob(this@LiveSessionActivity, message)
        }
    }


    override fun onFinishLiveSessionFromBuyPopup() {
        println("finishLiveSessionFromBuyPopup")
        // Ends the session with zero delay; the true flag is passed as the second argument for
        // this buy-popup path.
        finishLiveSession(0L, true)
    }

    fun updateSpeakerIcon(speakerStatus: Int) {
        // Only 0 counts as off; every other status shows the speaker-on icon.
        if (speakerStatus == 0) {
            binding?.layoutToolbar?.ivSpeaker?.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_new_speaker_off)
            )
        } else {
            binding?.layoutToolbar?.ivSpeaker?.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_new_speaker_on)
            )
        }
    }
}
