package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.pm.ActivityInfo
import android.util.Log
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import adapter.ActionAdapter.ActionListener
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.hms.MetaDataStateFromDB
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.databinding.ActivityLiveSessionBinding
import extensions.dpToPx
import extensions.hide
import extensions.show
import kotlinx.coroutines.launch
import player.LivePlayerListener
import utils.ImageLoader
import mj.Logger
import viewmodel.LiveSessionViewModel
import z00.c1_2
import kotlin.math.roundToInt

class LiveSessionActivity : BaseActivity(), LivePlayerListener,
    View.OnClickListener, ActionListener {


    private var binding: ActivityLiveSessionBinding? = null
    private var isTutor: Boolean = false
    private var cameraType: Int = -1

    private var createdPoll: CreatedPollData? = null

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel


    fun handleOrientationChanges(isPortraitRequested: Boolean) {
        Logger.d("LiveSessionActivity", "handleOrientationChanges: isPortraitRequested: $isPortraitRequested")
        if (isPortraitRequested) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            binding?.layoutBottomBar?.let {
                it.tvBottomBar?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                it.tvBottomInfo?.setBackgroundResource(0)
            }

            if (mLiveSessionViewModel.isViewerMode())
                binding?.layoutBottomBar?.tvBottomInfo?.show()

            binding?.headerLayout?.show()

            // Portrait: video spans the full width at 40% of the height
            binding?.videoContainer?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                // -1 clears a ConstraintLayout constraint; the landscape bottom and end anchors
                // must be dropped here or the video would stay pinned to the end panel and parent
                // bottom.
                this.startToStart = binding?.parentLayout?.id!!
                this.topToTop = binding?.parentLayout?.id!!
                this.bottomToBottom = -1
                this.endToStart = -1
                // Height 0 is match-constraint, so matchConstraintPercentHeight takes effect; with
                // a fixed height the 0.4 percent would be ignored.
                this.height = 0
                this.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                this.matchConstraintPercentHeight = 0.4f

                this.marginStart = 0
                this.marginEnd = 0
                this.topMargin = 0
                this.bottomMargin = 0
            }

            // The bottom bar is made visible before the side panel anchors its top to it; the
            // landscape branch sets it GONE.
            binding?.layoutBottomBar?.root?.visibility = View.VISIBLE
            // Side panel fills the space below the bottom bar
            binding?.sidePanel?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                this.bottomToBottom = binding?.parentLayout?.id!!
                this.endToEnd = binding?.parentLayout?.id!!
                this.startToStart = binding?.parentLayout?.id!!
                this.topToBottom = binding?.layoutBottomBar?.root?.id!!
                // topToTop must be cleared because landscape anchors the panel's top to the
                // parent, and keeping both top constraints would fight topToBottom.
                this.topToTop = -1
                this.height = 0
                this.width = ConstraintLayout.LayoutParams.MATCH_PARENT
            }

            if (mLiveSessionViewModel.hasControlsLayout()) {
                binding?.layoutControls?.controlsGroup?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                    this.endToStart = -1
                    this.startToEnd = -1
                    this.topToTop = -1
                    this.startToStart = binding?.layoutControls?.root?.id!!
                    this.endToEnd = binding?.layoutControls?.root?.id!!
                    this.bottomToBottom = binding?.layoutControls?.root?.id!!

                    this.marginEnd = 0

                }
            }

            setVideoRoundCorners(false)

            binding?.layoutControls?.ivControlToggle?.show()

            mLiveSessionViewModel.setPortraitMode(true)


        } else {

            // The keyboard is hidden before rotating to landscape.
            hideKeyboard2()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

            binding?.layoutBottomBar?.root?.visibility = View.GONE

            // 13 dp converted to pixels, e.g. about 39 px at 3x density; used for every video
            // margin in landscape.
            val defaultMargin = ImageLoader.convertDpToPixel(13f, this).toInt()

            binding?.headerLayout?.hide()

            // Landscape: video fills the height and ends at the end panel
            binding?.videoContainer?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                this.startToStart = binding?.parentLayout?.id!!
                this.topToTop = binding?.parentLayout?.id!!
                this.bottomToBottom = binding?.parentLayout?.id!!
                this.endToStart = binding?.endPanel?.id!!

                this.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                this.width = 0
                this.marginStart = defaultMargin
                this.marginEnd = defaultMargin

                this.topMargin = defaultMargin
                this.bottomMargin = defaultMargin

            }



            // Side panel sits at the end and takes 40% of the width
            binding?.sidePanel?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                this.bottomToBottom = binding?.parentLayout?.id!!
                this.endToEnd = binding?.parentLayout?.id!!
                this.startToStart = -1
                this.topToBottom = -1
                this.topToTop = binding?.parentLayout?.id!!

                this.height = 0
                this.matchConstraintPercentWidth = 0.4f
                // Width 0 (match-constraint) is what lets matchConstraintPercentWidth apply; on a
                // 2000 px wide screen the panel takes 800 px.
                this.width = 0


            }

            if (mLiveSessionViewModel.hasControlsLayout()) {
                binding?.layoutControls?.controlsGroup?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                    // Portrait anchors the group to the controls root on both sides; those are
                    // cleared so it sits between startControl and endControl instead.
                    this.startToStart=-1
                    this.endToEnd=-1
                    this.endToStart=binding?.layoutControls?.endControl?.id!!
                    this.startToEnd=binding?.layoutControls?.startControl?.id!!
                    this.bottomToBottom=binding?.layoutControls?.startControl?.id!!
                    this.topToTop=binding?.layoutControls?.startControl?.id!!

                    this.marginEnd=resources.dpToPx(R.dimen._12sdp).roundToInt()
                }
            }

            setVideoRoundCorners(true)
            binding?.layoutControls?.ivControlToggle?.hide()
        }

        // Called with 0, 0 after both branches, once the new constraints for the current
        // orientation are set.
        adjustVideoAspectRatio(
            0, 0
        )

       // Runs last because it reads headerLayout visibility, which each branch has just shown or
       // hidden.
       updateStreamLayout()

    }

    override fun submitPollOption(selectedPollOptionEntity: OptionData) {
        // When time is not over but no poll is held, nothing is sent and no toast is shown; the
        // toast appears only once the poll time is over.
        if (mLiveSessionViewModel.isPollTimeOver().not()) createdPoll?.let {
            submitPollAnswer(
                it, selectedPollOptionEntity
            )
        }
        else {
            showToastRes(R.string.time_over_poll)
        }
    }

    fun updateStreamLayout() {
        // The overlay is hidden only for a non-tutor who is not the active speaker, while the
        // stream is active, the header is shown (portrait), and presenter mode or screen share is
        // on; every other case refreshes the layout.
        if (!isTutor && mLiveSessionViewModel.isActiveSpeaker(dataManager.getLoggedInUserId().toString()).not()
            && mLiveSessionViewModel.isStreamActive()
            && binding?.headerLayout?.isVisible == true
            && (isPresenterMode() || mLiveSessionViewModel.hasScreenShare())
        ) {
            binding?.ivStreamOverlay?.hide()
        } else {
            refreshLayout()
        }

    }

    override fun handleSessionMetaData(metaData: MetaDataStateFromDB?) {
        Log.i("LiveSessionActivity","handleSessionMetaDataFromJoinApi invoked with metadata: $metaData")


        // Viewer mode skips all metadata handling; a tutor still gets refreshTutorState below.
        if (mLiveSessionViewModel.isViewerMode().not()) {
            // A missing session, including null metaData, marks metadata as unavailable instead of
            // clearing earlier values.
            if (metaData?.session != null) {
                mLiveSessionViewModel.setMetaDataAvailable(true)
                mLiveSessionViewModel.setScreenShareEnabled(metaData.session?.screenshare == true)
                mLiveSessionViewModel.updateSessionValues(metaData.session)
                mLiveSessionViewModel.updateSessionState(metaData.session)

                // Camera and mic state are restored from metadata only for the tutor.
                if (isTutor) {
                    mLiveSessionViewModel.setCameraEnabled(metaData.session?.cam == true)
                    mLiveSessionViewModel.setMicEnabled(metaData.session?.mic == true)
                }

                // The pinned chat is handled in a coroutine on the activity's lifecycleScope, so
                // it is cancelled when the activity is destroyed.
                metaData.session?.pin?.let { pinnedChatData ->
                    lifecycleScope.launch(
                        c1_2.c(),
                        block = PinnedChatCoroutine(this, pinnedChatData)
                    )
                }


                metaData.peer?.let {

                    it.pcSession.also { pcSession ->
                        mLiveSessionViewModel.setPcSession(pcSession)
                        mLiveSessionViewModel.setPeerPcSession(pcSession)
                    }
                }

                // Poll and leaderboard state are applied only for non-tutors; the leaderboard is
                // shown only when results are present.
                if (isTutor.not()) {
                    val newPoll = metaData.session?.newPoll
                    val lastPoll = metaData.session?.lastPoll
                    applyPollState(
                        newPoll,
                        lastPoll,
                        metaData.session?.pollResults
                    )
                    if (metaData.session?.pollLeaderBoardResults != null) {
                        showLeaderboard(metaData.session?.pollLeaderBoardResults)
                    }


                }

            } else {
                mLiveSessionViewModel.setMetaDataAvailable(false)
            }
        }

        if (isTutor) {
            refreshTutorState()
        }
    }


}
