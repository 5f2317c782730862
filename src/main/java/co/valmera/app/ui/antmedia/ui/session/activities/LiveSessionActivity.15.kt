package co.valmera.app.ui.antmedia.ui.session.activities

import android.media.MediaPlayer
import android.view.View
import androidx.appcompat.app.AlertDialog
import viewmodels.LiveSessionViewModel
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.Messages
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.data.model.hms.PinnedChatData
import co.valmera.app.ui.antmedia.ui.session.rtc.models.MessageAction
import co.valmera.app.ui.antmedia.ui.session.rtc.models.MessageActionModel
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import java.util.Date
import handraise.HandRaiseState
import player.LivePlayerListener
import actions.SessionActions
import pollevents.CreatePollEvent
import pollevents.PollUpdateEvent
import services.AppServices
import sessionevents.SessionEvent
import utilities.DateUtils2
import mj.Logger
import jc.ViewUtils

class LiveSessionActivity : BaseActivity(), LivePlayerListener, View.OnClickListener,
    SessionActions.ActionListener {

    private var muteAllDialog: AlertDialog? = null

    private var isTutor = false

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var messageList: List<String> = arrayListOf()

    fun onPeerUpdate(data: MessageActionModel) {

        val userId = dataManager().getCurrentUserId()

        Logger.d(
            "LiveSessionActivity",
            "onPeerUpdate: metaDataChanged: assigning meta to participant: ${data}; ${userId}"
        )

        when (data.action) {
            MessageAction.CAM_STATUS ->{
                data.camUpdated?.let {
                    mLiveSessionViewModel?.setCamEnabled(it.cam)
                }
            }
            MessageAction.HR_UPDATE -> {
                // a missing update is treated as hand raise being enabled
                if (data.handraiseUpdated?.hr != false) {
                    if (mLiveSessionViewModel.isHandRaiseEnabled() == false) {
                        mLiveSessionViewModel.setHandRaiseEnabled(true)
                        mLiveSessionViewModel.setHandRaiseIconVisible(true)
                        mLiveSessionViewModel.setHandRaiseFlag(true)
                        if (!(mLiveSessionViewModel.isHandRaised(dataManager().getCurrentUserId().toString()))) {
                            if (mLiveSessionViewModel.isNotificationEnabled()) {
                                if (mLiveSessionViewModel.isHandRaiseEnabled()) {
                                    runWithDelay( {
                                        val isBSVisible = binding?.let {
                                            it.bottomControls?.visibility == View.VISIBLE
                                        } ?: false
                                        if (isBSVisible) {
                                            binding?.let {
                                                it.ivHandRaise?.let {
                                                    ViewUtils.show(it)
                                                }
                                            }
                                        }
                                        mLiveSessionViewModel.setVideoVisible(true)
                                        mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                                    }, 100L)
                                }
                            }
                        }

                    }
                } else {
                    if (mLiveSessionViewModel.isHandRaiseEnabled()) {
                        mLiveSessionViewModel.setHandRaiseEnabled(false)
                        mLiveSessionViewModel.setHandRaiseIconVisible(false)
                        mLiveSessionViewModel.setHandRaiseFlag(false)
                        showMessage(getString(R.string.tutor_has_disabled_handraise), R.drawable.ic_new_hand_raise_message)
                        runWithDelay( {

                            val isBSVisible = binding?.let {
                                it.bottomControls?.visibility == View.VISIBLE
                            } ?: false
                            if (isBSVisible) {
                                binding?.let {
                                    it.ivHandRaise?.let {
                                        ViewUtils.hide(it)
                                    }
                                }
                            }
                            mLiveSessionViewModel.setVideoVisible(false)
                            mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)

                        }, 100L)
                    }
                }


            }
            MessageAction.HR_ACTION -> {
                if (isTutor) {
                    if (AppServices.roomState().participantList().isNotEmpty()) {
                        AppServices.roomState().participantList().forEach { participantData ->

                            when (data.handraiseAction?.handraiseStatus) {
                                HandRaiseState.HR_ACCEPTED -> {
                                    if (data.user?.userId == participantData?.hmsUniqueID) {
                                        Logger.d(
                                            "LiveSessionActivity",
                                            "onPeerUpdate: metaDataChanged: assigning meta to participant: ${participantData?.hmsUniqueID}; ${data.user?.userId}"
                                        )
                                        participantData.handRaiseRequested = false

                                        participantData.studentMetaData =
                                            data.handraiseAction?.handraiseStatus?.name?.let {
                                                HmsStudentMetaData(handRaiseStatus = it)
                                            }
                                        val role = if (mLiveSessionViewModel.isZeroLagEnabled()) "studentwebrtc" else "student"
                                        mLiveSessionViewModel.updateParticipantRole(role, data.user?.userId ?: "") {
                                            mLiveSessionViewModel.updateParticipant(participantData)
                                        }
                                    }
                                }
                                HandRaiseState.HR_REQUESTED -> {
                                    if (data.user?.userId == participantData?.hmsUniqueID) {
                                        Logger.d(
                                            "LiveSessionActivity",
                                            "onPeerUpdate: metaDataChanged: assigning meta to participant: ${participantData?.hmsUniqueID}; ${data.user?.userId}"
                                        )
                                        participantData?.handRaiseRequested = true

                                        participantData?.studentMetaData =
                                            data.handraiseAction?.handraiseStatus?.name?.let {
                                                HmsStudentMetaData(handRaiseStatus = it)
                                            }

                                        showMessage(
                                            String.format(
                                                getString(R.string.has_sent_hand_raise),
                                                data.user?.name
                                            ), R.drawable.ic_new_hand_raise_message
                                        )
                                        if (!callStatsDelegate.isAdded) {
                                            runWithDelay( {
                                                binding?.let {
                                                    it.ivHandRaiseNotification?.let {
                                                        Glide.with(this).load(R.drawable.ic_new_hand_raise_yellow).into(it)
                                                    }
                                                }
                                                binding?.let {
                                                    it.ivHandRaiseNotification?.let {
                                                        ViewUtils.show(it)
                                                    }
                                                }
                                            }, 0L)
                                        }
                                        if (mLiveSessionViewModel.isSoundAllowed()) {
                                            if (mLiveSessionViewModel.isNotificationEnabled()) {
                                                val mediaPlayer: MediaPlayer =
                                                    MediaPlayer.create(
                                                        this,
                                                        R.raw.hand_raise_notication_sound
                                                    )
                                                mediaPlayer.start()
                                            }

                                        }
                                        if (participantData != null) {
                                            mLiveSessionViewModel.updateParticipant(participantData)
                                        }
                                    }
                                    Logger.d("LiveSessionActivity", participantData.toString())
                                }
                                HandRaiseState.HR_EXPIRED -> {
                                    if (data.user?.userId == participantData?.hmsUniqueID) {
                                        Logger.d(
                                            "LiveSessionActivity",
                                            "onPeerUpdate: metaDataChanged: assigning meta to participant: ${participantData?.hmsUniqueID}; ${data.user?.userId}"
                                        )
                                        participantData.handRaiseRequested = false
                                        participantData.studentMetaData =
                                            data.handraiseAction?.handraiseStatus?.name?.let {
                                                HmsStudentMetaData(handRaiseStatus = it)
                                            }
                                        runWithDelay( {
                                            binding?.let {
                                                it.ivHandRaiseNotification?.let {
                                                    ViewUtils.hide(it)
                                                }
                                            }
                                        }, 0L)
                                        mLiveSessionViewModel.updateParticipant(participantData)

                                    }
                                }
                                HandRaiseState.HR_REVOKED -> {
                                    if (participantData != null) {
                                        mLiveSessionViewModel.updateParticipant(participantData)
                                    }
                                }
                            }

                        }
                    }
                } else {

                    data.handraiseAction?.let { handraiseAction ->

                        when (handraiseAction.handraiseStatus) {
                            HandRaiseState.HR_REQUESTED -> {
                            }
                            HandRaiseState.HR_REVOKED -> {
                            }
                            HandRaiseState.HR_ACCEPTED -> {
                            }
                            HandRaiseState.HR_REJECTED -> {

                                Logger.d(
                                    "LiveSessionActivity",
                                    "messageReceived: HR_REQ_REJ: msg: $data; type: $handraiseAction"
                                )
                                if (isTutor.not()) {
                                    if(mLiveSessionViewModel.isHandRaiseActive()){
                                        notifyStudentState(true)
                                    }
                                    val userData = data.user
                                    val isMe = (userData?.userId?.toInt() == dataManager().getCurrentUserId())
                                    if (isMe) {
                                        runWithDelay( {
                                            showMessage(
                                                    getString(R.string.handraise_denied),
                                                    R.drawable.ic_new_hand_raise_message
                                            )
                                            mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                                            mLiveSessionViewModel.setHandRaiseRequested(false)
                                        }, 0L)
                                        mLiveSessionViewModel.setHandRaiseStateValue(HandRaiseState.HR_NONE)
                                        if (mLiveSessionViewModel.isZeroLagEnabled() == false) {
                                            mLiveSessionViewModel.setHlsPlayback(null)
                                            switchStudentToHls()
                                            Logger.d(
                                                "LiveSessionActivity",
                                                "HR_REQ_REJ: msg: notisZeroLagEnabled"
                                            )
                                        } else {
                                            Logger.d("LiveSessionActivity", "HR_REQ_REJ: msg: isZeroLagEnabled")
                                            switchStudentViewToZeroLagLive()
                                        }
                                        mLiveSessionViewModel.setHandRaiseProcessing(false)
                                        mLiveSessionViewModel.progressVisibility.postValue(false)
                                    }
                                }
                            }
                            HandRaiseState.HR_EXPIRED -> {

                                val userData = data.user
                                val isMe = (userData?.userId?.toInt() == dataManager().getCurrentUserId())
                                if (isMe) {
                                    mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                                    mLiveSessionViewModel.setHandRaiseRequested(false)
                                    if (mLiveSessionViewModel.isZeroLagEnabled() == false) {
                                        mLiveSessionViewModel.setHlsPlayback(null)
                                        switchStudentToHls()
                                    } else {
                                        switchStudentViewToZeroLagLive()
                                    }
                                    mLiveSessionViewModel.setHandRaiseProcessing(false)
                                    mLiveSessionViewModel.progressVisibility.postValue(false)
                                }
                            }
                        }
                    }
                }
            }
            MessageAction.PRIVATE_CHAT_STATUS -> {
                data.privateChatUpdated?.let {
                    mLiveSessionViewModel.setPrivateChatEnabled(it.pc)
                }

            }
            MessageAction.SCREENSHARE -> {
                val isScreenShared: Boolean = data.screenshareUpdated?.screenshare ?: false
                mLiveSessionViewModel?.setScreenShared(isScreenShared)
            }
            MessageAction.MIC_STATUS -> {
                data.micUpdated?.let {
                    mLiveSessionViewModel.setMicEnabled(it.mic)
                }

            }
            MessageAction.CHAT_STATUS -> {
                data.chatUpdated?.let {
                    mLiveSessionViewModel.setChatEnabled(it.chat, false)
                }
            }
            MessageAction.NEW_CHAT -> {
                val userRole = data.userRole
                val newChat = data.newChat
                val chatMessage = newChat?.chatMessage
                val timeStamp = DateUtils2.convertTime(Date().time, DateUtils2.FORMAT_7)

                if (mLiveSessionViewModel.isChatAllowed() == false) {
                    if (mLiveSessionViewModel.getChatSettings().pc == true && userRole != "tutor") {
                        return
                    }
                }

                chatMessage?.let {
                    mLiveSessionViewModel.addChatMessage(it)

                    AppServices.roomState().addMessage(
                        Messages(
                            it?.user?.name ?: "",
                            it?.message,
                            timeStamp ?: "",
                            SessionEvent.INCOMING_MESSAGE.ordinal,
                            it.user?.userId.toString(),
                            false,
                            it.user?.imageUrl,
                            (userRole == "tutor")

                        )
                    )
                }
            }
            MessageAction.UPDATE_LEADERBOARD -> {
                val pollLeaderBoardResults = data.pollLeaderBoardPublished?.pollLeaderBoardResults
                showLeaderboard(pollLeaderBoardResults)
            }
            MessageAction.CREATE_POLL -> {

                if (isTutor.not()) {
                    AppServices.roomState().pollEvents().post(CreatePollEvent())
                }
            }
            MessageAction.CREATE_POLL_COMMON -> {
                val pollResults = data.metadata?.pollData?.pollResults
                if (pollResults?.type == "POLL_RESULT") {
                    showPollResults(pollResults.options as ArrayList<PollResultData>)
                }
                else if(pollResults?.type == "POLL_CREATED"){
                    AppServices.roomState().pollEvents().post(
                        PollUpdateEvent(data.metadata?.pollData?.poll)
                    )
                }
                else {
                    AppServices.roomState().pollEvents().post(
                        PollUpdateEvent(data.metadata?.pollData?.poll)
                    )
                }
            }
            MessageAction.STUDENT_MIC -> {
                data.studentMic?.let {
                    if (isTutor) {
                        showMessage(
                            getString(if (it.mic) R.string.student_muted_the_mic else R.string.student_unmuted_the_mic),
                            if (it.mic) R.drawable.ic_new_microphone_toast_off else R.drawable.ic_new_microphone_toast_on
                        )
                    }
                }
            }
            MessageAction.PIN_MESSAGE -> {

                (data?.pinMsgUpdated?.pin)?.let {
                    mLiveSessionViewModel.setPinnedChat(it)
                } ?: kotlin.run {
                    mLiveSessionViewModel.setPinnedChat(PinnedChatData("", ""))
                }
            }
            MessageAction.BLOCK_USER -> {
                (data.userBlocked?.blocked)?.let {
                    mLiveSessionViewModel.blockUsers(it)
                } ?: kotlin.run {
                    mLiveSessionViewModel.blockUsers(emptyList())
                }
            }

        }

    }

}
