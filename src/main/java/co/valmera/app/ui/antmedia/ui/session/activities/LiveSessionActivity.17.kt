package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import b9.LiveSessionViewModel
import c8.EventLogger
import c9.ScreenUtils
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import de.LayoutPopupWindow
import jc.hide
import jc.orFalse
import co.valmera.app.databinding.ActivityLiveSessionBinding
import mj.Logger
import mj.MainThreadHandler
import mj.ShareHelper
import analytics.AnalyticsTracker.ClickSource
import analytics.AnalyticsTracker.TriggerType
import t8.LiveSettingsFragment
import v8.CallStatsFragment
import v8.LiveSessionOptionsFragment
import x8.BitratePopupMenu
import y8.LiveExoPlayer
import y8.LivePlayerListener
import java.util.HashMap

class LiveSessionActivity : BaseActivity(), LivePlayerListener, View.OnClickListener,
    LiveSessionOptionsFragment.ActionListener {

    var binding: ActivityLiveSessionBinding? = null

    lateinit var bitratePopupMenu: BitratePopupMenu

    lateinit var liveExoPlayer: LiveExoPlayer

    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    var cameraType = -1
    var isTutor = false

    var networkMonitor: LayoutPopupWindow? = null
    var isPortrait = false
    var isHostPresent = false
    var isSeekedBack = false

    var isCameraRotating = false
    var isEndingCall = false

    var messageList: MutableList<String> = mutableListOf()

    override fun onClick(view: View?) {
        Logger.d("LiveSessionActivity", "onClick: ")
        when (view?.id) {
            R.id.tvLiveSessionChat, R.id.tvNewMessageCount -> {
                Logger.d("LiveSessionActivity", "onClick: CHAT")
                mLiveSessionViewModel.getAnalyticsTracker()?.log(ClickSource.CHAT, mLiveSessionViewModel.getAnalyticsData())
                showChatPanel()
            }

            R.id.ivChatNotifier, R.id.tvMessageCountNotifier, R.id.ivChatSignifier, R.id.tvMessageCount -> {
                Logger.d("LiveSessionActivity", "onClick: CHAT")
                updateBottomBar()
                showChatPanel()
            }

            R.id.tvPeople, R.id.ivPeople, R.id.tvTotalParticipantCount -> {
                // Only tutors outside restricted mode open the participants panel. For anyone else
                // the click does nothing.
                if (isTutor && !mLiveSessionViewModel.isRestrictedMode()) {
                    Logger.d("LiveSessionActivity", "onClick: ROOM")
                    showSideMenuFragment(getCallStatsDelegate())
                    binding?.ivPeopleBadge?.hide()
                }
            }

            R.id.ivSpeaker -> {
                Logger.d("LiveSessionActivity", "onClick: VOLUME")
                setVolumeControl()
            }

            R.id.tvSettings -> {
                Logger.d("LiveSessionActivity", "onClick: SETTINGS")
                EventLogger.logEvent("live_class_settings_click", HashMap<String, Any>(), this)
                showSideMenuFragment(
                    LiveSettingsFragment.newInstance(
                        mLiveSessionViewModel.getSettingsConfig().isPrimaryToggleOn(),
                        mLiveSessionViewModel.getSettingsConfig().isSecondaryToggleOn(),
                        mLiveSessionViewModel.isSettingsOptionEnabled(),
                        false,
                        mLiveSessionViewModel.isSettingsLocked().not(),
                        getSessionConfig().isSettingEnabled(),
                        cameraType,
                        mLiveSessionViewModel.isRestrictedMode()
                    )
                )
            }

            R.id.ivBackButton -> {
                Logger.d("LiveSessionActivity", "onClick: BACK")
                onBackPressed()
            }

            R.id.localGLSurfaceView -> {
                Logger.d("LiveSessionActivity", "onClick: VIDEO (surface view)")
            }

            R.id.tvWifiQuality -> {
                Logger.d("LiveSessionActivity", "onClick: WIFI_QUALITY")
            }

            R.id.ivAspectRatio, R.id.tvAspectRatio -> {
                Logger.d("LiveSessionActivity", "onClick: FIT-FULL SCREEN")
                // In landscape the side panel is collapsed, and any fragment in fragmentContainer
                // is passed to a transaction and committed before the container is hidden. In
                // portrait only the overlays are hidden. updateBottomBar runs in both cases.
                if (ScreenUtils.isLandscape(resources)) {
                    mLiveSessionViewModel.setSidePanelVisible(false)
                    supportFragmentManager.findFragmentById(R.id.fragmentContainer)?.let {
                        supportFragmentManager.beginTransaction().u(it).j()
                        binding?.fragmentContainer?.hide()
                    }
                } else
                    hideOverlayViews()
                updateBottomBar()
            }

            R.id.ivVideoQuality -> {
                mLiveSessionViewModel.getAnalyticsTracker()?.log(ClickSource.QUALITY, mLiveSessionViewModel.getAnalyticsData())
                Logger.d("LiveSessionActivity", "onClick: QUALITY OPTIONS")
                // Measuring with UNSPECIFIED specs lets the content take its natural size before
                // it is shown, so measuredHeight is already valid for the offset in the
                // showAsDropDown call below.
                bitratePopupMenu.getPopupWindow().getContentView().measure(
                    View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED
                    ), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                Logger.d("LiveSessionActivity", "onClick: " + bitratePopupMenu.getPopupWindow().getContentView().measuredHeight)
                // The vertical offset lifts the popup above the anchor instead of below it. For
                // example, a 40px anchor and a 200px menu give a yOffset of -240, which puts the
                // menu's bottom edge at the anchor's top edge. A null view gives 0 for its height.
                bitratePopupMenu.getPopupWindow().showAsDropDown(
                    view,
                    0,
                    -(view?.height ?: 0) - bitratePopupMenu.getPopupWindow().contentView.measuredHeight,
                    Gravity.TOP
                )
            }

            R.id.ivVideoStatus -> {
                // The view is made unclickable only for the length of the synchronous call to
                // setTutorVideo and is re-enabled right after it. Any work that setTutorVideo
                // defers runs after the view can be clicked again.
                view?.isClickable = false
                // The new camera state is the negation of the current one held by the view model,
                // so each click toggles it.
                setTutorVideo(!mLiveSessionViewModel.getMediaState().cam)
                view?.isClickable = true
            }

            R.id.ivMuteStatus -> {
                view?.isClickable = false
                // The mic toggles the same way as the camera, taking the opposite of the current
                // view model state.
                setMuteStatus(!mLiveSessionViewModel.getMediaState().mic)
                view?.isClickable = true
            }

            R.id.ivHandRaise -> {
                Logger.d(
                    "LiveSessionActivity",
                    "onClick: HR: isHandRaised: " + mLiveSessionViewModel.isHandRaised()
                )

                // Students who have to purchase are sent into the purchase flow rather than having
                // the hand raise sent. Both the click and the trigger are logged against the same
                // analytics data.
                if (mLiveSessionViewModel.isPurchaseRequired().orFalse()) {
                    mLiveSessionViewModel.getAnalyticsTracker()
                        ?.log(ClickSource.HANDRAISE, mLiveSessionViewModel.getAnalyticsData())
                    mLiveSessionViewModel.getAnalyticsTracker()
                        ?.logEvent(TriggerType.HANDRAISE, mLiveSessionViewModel.getAnalyticsData())
                    // This is the same delayed post and purchase-flow update that the purchase
                    // button uses below.
                    MainThreadHandler.runDelayed(this, 100L)
                    mLiveSessionViewModel.updatePurchaseFlow(false)
                } else {
                    requestHandRaise(true)
                }
            }

            R.id.ivNewEndCall -> {
                Logger.d("LiveSessionActivity", "onClick: END CALL")
                // The side panel is closed first when it is open, so the end-session dialog is not
                // shown on top of it. isEndingCall is set before the dialog appears.
                if (mLiveSessionViewModel.getSidePanelVisible().value == true)
                    mLiveSessionViewModel.setSidePanelVisible(false)
                isEndingCall = true
                showEndSessionDialog()
            }

            R.id.ivRotateCamera -> {
                Logger.d("LiveSessionActivity", "onClick: ROTATE CAM")
                view?.isClickable = false
                // The flag is set before switchCamera, so that code can read it as true once the
                // switch has been triggered.
                isCameraRotating = true
                switchCamera()
                view?.isClickable = true
            }

            R.id.tvPolls -> {
                Logger.d("LiveSessionActivity", "onClick: POLL")
                mLiveSessionViewModel.getAnalyticsTracker()?.log(ClickSource.POLL, mLiveSessionViewModel.getAnalyticsData())
                binding?.tvPollBadge?.hide()
                // In portrait this opens the fragment from getHelper() rather than the polls
                // fragment. The poll tab in the portrait tabs follows the same rule.
                showSideMenuFragment(if (isPortrait) getHelper() else getPollsFragment())
            }

            R.id.ivPollNotifier, R.id.tvPollNotifier, R.id.ivPollSignifier, R.id.tvPollSignifier -> {
                Logger.d("LiveSessionActivity", "onClick: POLL notifier/signifier")
                updateVideoVisibility(true)
                updateBottomBar()
                binding?.tvPollBadge?.hide()
                showSideMenuFragment(getPollsFragment())
            }

            R.id.ivPlayPause -> {
                // isHostPresent works as the play/pause toggle state here. When it is true,
                // playback resumes and is synced. When it is false, playback pauses and the
                // student status is reported. The flag is inverted after each click, so the next
                // click does the opposite.
                if (isHostPresent) {
                    binding?.controlBar?.ivPlayPause?.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_pause_new
                        )
                    )
                    liveExoPlayer.resume()
                    syncPlaybackStatus()
                } else {
                    binding?.controlBar?.ivPlayPause?.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_live_play)
                    )
                    liveExoPlayer.pause()
                    notifyStudentStatus(null, true)
                }
                isHostPresent = !isHostPresent
            }

            R.id.ivBack -> {
                liveExoPlayer.rewind()
                // The flag records that the user rewound, and it is set before the controls are
                // refreshed and playback status is synced.
                isSeekedBack = true

                refreshPlaybackControls(); syncPlaybackStatus()

            }

            R.id.ivForward -> {
                liveExoPlayer.fastForward()
                refreshPlaybackControls(); syncPlaybackStatus()

            }

            R.id.tvGoLiveTag -> {
                // goToLive is called only when playback is behind the live edge, so tapping the
                // tag while already live does nothing.
                if (isBehindLive()) {
                    goToLive()
                }
            }

            R.id.btn_purchase -> {
                mLiveSessionViewModel.getAnalyticsTracker()?.logEvent(TriggerType.MANUAL_CLICK, mLiveSessionViewModel.getAnalyticsData())
                MainThreadHandler.runDelayed(this, 100L)
                mLiveSessionViewModel.updatePurchaseFlow(false)
            }

            R.id.ivLiveSessionPortraitClose -> {
                mLiveSessionViewModel.setSidePanelVisible(false)
                // The chat fragment's name is passed explicitly, because closing the portrait
                // panel does not go through that fragment's own close path.
                mLiveSessionViewModel.onFragmentClosed("ChatFragment")
            }

            R.id.tvLiveSessionChatHeader -> {
                Logger.d("LiveSessionActivity", "onClick: CHAT-PORTRAIT")
                binding?.let { binding ->
                    binding.portraitTabs?.let {
                        // Only one portrait tab indicator carries the underline background. The
                        // others are cleared with resource 0.
                        it.chatIndicator?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                        it.middleIndicator?.setBackgroundResource(0)
                        it.courseIndicator?.setBackgroundResource(0)
                    }
                }
                replaceSideMenuFragment(getChatFragment())
            }
            R.id.tvLiveSessionChatPolls -> {
                selectPollsTab()
                replaceSideMenuFragment(if (isPortrait) getHelper() else getPollsFragment())
            }
            R.id.tvLiveSessionCourse -> {
                Logger.d("LiveSessionActivity", "onClick: POLL-PORTRAIT")
                binding?.let { binding ->
                    binding.portraitTabs?.let {
                        it.chatIndicator?.setBackgroundResource(0)
                        it.middleIndicator?.setBackgroundResource(0)
                        it.courseIndicator?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                    }
                }
                // The keyboard is hidden before the chat is swapped out for the course fragment.
                // The poll badge is also cleared.
                hideKeyboardAndClear()
                binding?.tvPollBadge?.hide()
                replaceSideMenuFragment(getCourseFragment())
            }
            R.id.tvBuyCourse -> {
                Logger.d("LiveSessionActivity", "onClick: Buy Course")
                showSideMenuFragment(getCourseFragment())
            }
            R.id.ivDots -> {
                Logger.d("LiveSessionActivity", "onClick: OPTIONS POPUP")
                hideOverlayViews()
                setFitScreenView()
                // Each tap builds a new popup and overwrites the earlier reference. The anchor is
                // force-unwrapped, so this throws if the binding or the control bar is null.
                networkMonitor = LayoutPopupWindow(
                    R.layout.popup_layout_stats_for_nerds,
                    binding?.controlBar?.ivDots!!,
                    object : LayoutPopupWindow.PopupListener {
                        override fun onDismiss() {
                        }

                        override fun onClick(id: Int) {
                            when (id) {
                                // The stats are prepared before the dialog is shown, so the
                                // fragment opens with current values.
                                R.id.tvStateNerds -> {
                                    prepareStatsForNerds()
                                    CallStatsFragment.newInstance()
                                            .show(supportFragmentManager, getString(R.string.stats_for_nerds))
                                }
                            }
                        }
                    })
                networkMonitor?.show(100f, 50f)
            }
            R.id.ivShareLiveClass -> {
                Logger.d("LiveSessionActivity", "onClick: ivShareLiveClass")
                mLiveSessionViewModel.getAnalyticsTracker()?.log(ClickSource.SHARE, mLiveSessionViewModel.getAnalyticsData())
                val shareHelper = ShareHelper.getInstance()
                shareHelper.share(this, mLiveSessionViewModel.getShareLink())
            }
        }

    }

}
