package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.GsonBuilder
import controls.SessionControls
import co.valmera.app.databinding.ActivityLiveSessionBinding
import events.ParticipantAddedEvent
import extensions.hide
import extensions.invisible
import extensions.isValidString
import extensions.isValidToInt
import extensions.show
import handraise.HandRaiseState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listeners.LivePlayerListener
import mj.Logger
import peer.PeerUpdate
import peer.PeerUpdateType
import services.AppServices
import session.SessionEvent
import viewmodel.LiveSessionViewModel
import z00.c1_2

class LiveSessionActivity : BaseActivity(),
    LivePlayerListener, View.OnClickListener,
    SessionControls.ActionListener {
    var binding: ActivityLiveSessionBinding? = null

    var isEndingCall = false
    var isTutor: Boolean = false
    var participantRole: Int = 1

    lateinit var mLiveSessionViewModel: LiveSessionViewModel

    /**
     * Handles join, leave and role-change updates. Join and leave act only on peers whose customer
     * id parses as an int, and other update types are ignored.
     */
    fun onPeerUpdate(type: PeerUpdateType, peer: PeerUpdate) {
        when (type) {
            PeerUpdateType.PEER_JOINED -> {
                if (peer.customerId().isValidToInt()) {
                    // 1 for a student peer, 0 for a tutor or beam peer
                    val userTypeEvent =
                        if (peer.role().name() == "tutor" || peer.role().name() == "beam") 0 else 1

                    // The session state is refreshed for every joining peer with an int id, before
                    // any role-specific handling.
                    refreshSessionState()

                    // A tutor peer joined while the current user is a student
                    if (userTypeEvent == 0 && !isTutor) {
                        // This runs only when a tutor or beam peer joins a student's session.
                        lifecycleScope.launch(c1_2.c()) {
                            OnConnectedHandler(this@LiveSessionActivity)
                        }
                    }
                    // A tutor reacts only to student peers joining, while a student reacts to
                    // every peer, tutors included.
                    if ((isTutor && userTypeEvent == 1) || (!isTutor)) {
                        onPeerJoined(userTypeEvent, peer)
                    }

                    if (userTypeEvent == 0 && !isTutor && peer.metadata().isValidString()) {
                        Logger.d(
                            "LiveSessionActivity",
                            "onPeerUpdate: PEER_JOINED: tutor; meta: " + peer.metadata()
                        )
                        // Only the first tutor metadata seen is stored. A later tutor join neither
                        // overwrites it nor re-runs the raise-hand status update.
                        if (!mLiveSessionViewModel.hasTutorMetaData()) {
                            mLiveSessionViewModel.setTutorMetaData(peer.metadata())
                            updateStudentRaiseHandStatus(peer.metadata())
                        }
                    }
                }
            }

            PeerUpdateType.PEER_LEFT -> {
                Logger.d(
                    "LiveSessionActivity",
                    "onPeerUpdate: PEER_LEFT; name: " + peer.name() + "; cid: " + peer.customerId() + "; pid: " + peer.peerId()
                )
                if (peer.customerId().isValidToInt()) {
                    // This is the same split as on join, written negated: tutor or beam gives 0
                    // and any other role gives 1.
                    val userTypeEvent =
                        if (peer.role().name() != "tutor" && peer.role().name() != "beam") 1 else 0
                    Logger.d(
                        "LiveSessionActivity",
                        "onPeerUpdate: : PEER_LEFT: userTypeEvent: " + userTypeEvent
                    )

                    if ((isTutor && userTypeEvent == 1) || (!isTutor)) {
                        Logger.d(
                            "LiveSessionActivity",
                            "onPeerUpdate: PEER_LEFT; calling leftSession; 2"
                        )
                        Logger.d(
                            "LiveSessionActivity", "onPeerUpdate: PEER_LEFT; " + peer.customerId()
                                    + "; " + peer.peerId() + ";"
                        )
                        // The lookup matches on peer id, not customer id. The result is null when
                        // no participant holds that peer.
                        val peerToBeRemoved =
                            AppServices.getInstance().getParticipants()
                                .filter { it.hmsPeer?.peerId() == peer.peerId() }.firstOrNull()
                        Logger.d(
                            "LiveSessionActivity",
                            "onPeerUpdate: PEER_LEFT: peerToBeRemoved: " + peerToBeRemoved?.name
                        )

                        // On the tutor side the leave event is sent only for peers found in the
                        // participant list. On the student side it is always sent, even when no
                        // local entry matches.
                        if ((isTutor && peerToBeRemoved != null) || (!isTutor)) {
                            // The on-stage stat is cleared only when the departing student's hand
                            // raise had been accepted.
                            if (peerToBeRemoved != null && peerToBeRemoved.studentMetaData?.handraiseStatus == "HR_ACC") {
                                getCallStatsDelegate().setStudentOnStage(false)
                            }
                            AppServices.getInstance().leftSession(
                                Events(
                                    peer.customerId().toString(),
                                    peer.peerId(),
                                    "",
                                    0,
                                    false,
                                    userTypeEvent,
                                    peer.name(),
                                    ""
                                )
                            )
                        }
                    }

                    // On a student client, any tutor or beam peer leaving triggers the tutor-end
                    // display, whether or not a matching participant was found above.
                    if (userTypeEvent == 0 && !isTutor) {
                        lifecycleScope.launch(c1_2.c()) {
                            NetworkIssueTutorEndDisplay(this@LiveSessionActivity)
                        }
                    }

                    Logger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; checking tutor disconnection case")
                    // Tutor disconnection - student side
                    if (!isTutor) {
                        Logger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; current is student; peer role: ${peer.role().name()}")
                        if (peer.role().name() == "tutor") {
                            Logger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is tutor; ${peer.name()}")
                            if (peer.role()?.name() == "studenthandraise") {
                                Logger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; handraise session & tutor disconnection")
                                mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_REQ_ACC_WITHDRAW)
                                mLiveSessionViewModel.setHandRaiseActive(false)
                                mLiveSessionViewModel.setHandRaiseRequestState(HandRaiseState.HR_NONE)
                            }
                        }
                    } else {
                        Logger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; isTutor")
                        if (peer.role().name() == "studenthandraise") {
                            Logger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is student; ${peer.name()}")
                        }
                    }
                }
            }

            PeerUpdateType.ROLE_CHANGED -> {
                // Role changes are handled only for the current user's own peer. Changes to other
                // peers are dropped.
                if (peer.customerId() != null && peer.customerId() == getDataManager().getUserId()
                        .toString()
                ) {
                    Logger.d(
                        "LiveSessionActivity",
                        "onPeerUpdate: role changed to : " + peer.role().name() + "; pid: " + peer.peerId()
                    )
                    // Gson returns null for null or empty metadata, so every use below goes
                    // through a safe call.
                    val handraiseStudentMetaData =
                        GsonBuilder().create().fromJson(peer.metadata(), HmsStudentMetaData::class.java)

                    if (!isTutor) {
                        val handRaiseStudentRoles = listOf("studenthandraise")
                        val webrtcStudentRoles = listOf(
                            "student",
                            "studentwebrtc",
                            "demostudent",
                            "demostudentwebrtc"
                        )

                        // Moving back to a regular student role ends any hand raise. The state is
                        // reset whatever stage it had reached, and the request flag and active
                        // flag are cleared too.
                        if (webrtcStudentRoles.contains(peer.role().name())) {
                            if (peer.isLocal()) {
                                if (handraiseStudentMetaData?.handraiseStatus != null) {
                                    when (handraiseStudentMetaData.handraiseStatus) {
                                        "HR_REQ",
                                        "HR_ACC",
                                        "HR_REQ_REJ",
                                        "HR_REQ_ACC_WITHDRAW",
                                        "HR_REQ_WITHDRAW",
                                        -> {
                                            mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                                        }
                                    }
                                }

                                mLiveSessionViewModel.setHandRaiseRequestState(HandRaiseState.HR_NONE)
                                mLiveSessionViewModel.setHandRaiseActive(false)

                                // Without zero lag, the tutor track is dropped before switching to
                                // HLS so the old track is not rendered.
                                if (!mLiveSessionViewModel.isZeroLagEnabled()) {
                                    mLiveSessionViewModel.setTutorTrack(null)
                                    Logger.d(
                                        "LiveSessionActivity",
                                        "onPeerUpdate - TutorTrack: " + mLiveSessionViewModel.getTutorTrack()
                                    )
                                    switchStudentToHls()
                                } else {
                                    Logger.d(
                                        "LiveSessionActivity",
                                        "onPeerUpdate - TutorTrack: isZeroLagEnabled " + mLiveSessionViewModel.getTutorTrack()
                                    )
                                    switchStudentViewToZeroLagLive()
                                }

                                mLiveSessionViewModel.setOnStage(false)

                                // postValue lets observers update even if this callback arrives
                                // off the main thread.
                                mLiveSessionViewModel.getOnStageLiveData().postValue(false)
                            }
                        } else if (handRaiseStudentRoles.contains(peer.role().name())) {
                            // Only the local peer switches to the hand-raise view; a remote peer
                            // in this role changes nothing here.
                            if (peer.isLocal()) {
                                mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_ACC)
                                val message = getString(R.string.tutor_accepted_your_handraise)
                                showMessage(message, R.drawable.ic_new_hand_raise_message)
                                mLiveSessionViewModel.setOnStage(true)

                                mLiveSessionViewModel.getOnStageLiveData().postValue(true)

                                switchToHandRaiseView()
                            }
                        } else {
                            Logger.d(
                                "LiveSessionActivity",
                                "onPeerUpdate: ROLE_CHANGED: unhandled role = " + peer.role().name()
                            )
                        }
                    }
                }
            }

            else -> {

            }
        }
    }

    fun showHideSessionControls() {
        Logger.d("LiveSessionActivity", "showHideSessionControls: ")
        // The toggle is driven only by the control bar's visibility. The status text becomes
        // invisible rather than gone, so its space stays reserved.
        val isBottomBarVisible = binding?.controlBar?.root?.visibility == View.VISIBLE
        if (isBottomBarVisible) {
            binding?.controlBar?.root?.hide()
            binding?.controlBar?.statusText?.invisible()
            binding?.layoutControls?.root?.hide()
        } else {
            binding?.controlBar?.root?.show()
            binding?.controlBar?.statusText?.show()
            if (binding?.layoutControls?.root?.visibility == View.VISIBLE) {
                binding?.layoutControls?.root?.show()
            }
        }
    }

    fun updateMicStatus(isMuted: Boolean) {
        if (isMuted) {
            binding?.controlBar?.micIcon?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_mic_off, theme))
            val message = getString(R.string.mic_disabled)
            showMessage(message, R.drawable.ic_new_microphone_toast_off)
        } else {
            binding?.controlBar?.micIcon?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_mic, theme))
            val message = getString(R.string.mic_enabled)
            showMessage(message, R.drawable.ic_new_microphone_toast_on)
        }
    }

    fun onPublishStarted(url: String?) {
        Logger.d("LiveSessionActivity", "onPublishStarted: ")

        // The local participant is created only on the first publish. Later publishes run the
        // coroutine path instead.
        if (!mLiveSessionViewModel.isParticipantCreated()) {
            Logger.d("LiveSessionActivity", "onPublishStarted: creating participant")
            val participantsList = AppServices.getInstance().getParticipants()
            val name = getUserName()
            val participant = RoomParticipants(
                name,
                AppServices.getInstance().getLocalStreamId(),
                android.R.drawable.sym_contact_card,
                false,
                false,
                SessionEvent.REJECTED.ordinal,
                participantRole,
                getDataManager().getUserId(),
                "",
                false,
                null,
                null
            )
            // The local participant is kept at the head of the list, ahead of remote peers.
            participantsList.add(0, participant)
            participantsList.size
            // Listeners are notified and the added event is sent only after the list change, so
            // they see the new entry.
            AppServices.getInstance().notifyParticipantsChanged()
            AppServices.getInstance().getEventBus().send(
                ParticipantAddedEvent()
            )

            onLocalParticipantAdded()
        } else {
            lifecycleScope.launch(c1_2.c()) {
                PublishStartedCoroutine2(url)
            }
        }
        // This runs in a plain scope, so it is not cancelled with the activity's lifecycle.
        CoroutineScope(c1_2.a()).launch {
            val pollVisible: Boolean = isPollVisible
            if (pollVisible) {
                runPublishStartedAction()
            } else if (getDataManager().getSelectedPollOnMainScreen() == lastSelectedIndex.toString()) {
                if (!mLiveSessionViewModel.shouldSkipDelay()) {
                    delay(pollDurationMillis)
                }
            }
        }
    }

}
