package co.valmera.app.ui.antmedia.ui.session.activities

import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope

import data.DataManager
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.PollResultDataHMS
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import co.valmera.app.databinding.ActivityLiveSessionBinding
import events.ListUpdateEvent
import extensions.isNonEmpty
import extensions.isTrue
import handraise.HandRaiseState
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mj.Logger
import manager.LiveSessionManager
import nx.a_2
import options.OptionsAdapter
import participants.ParticipantAdapter
import session.DialogUtils
import session.LivePlayerListener
import viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(), LivePlayerListener, View.OnClickListener,
    OptionsAdapter.ActionListener {


    private var leaveDialog: AlertDialog? = null
    private var alertDialog: AlertDialog? = null
    private var muteDialog: AlertDialog? = null
    private var removeParticipantDialog: AlertDialog? = null
    var participantAdapter: ParticipantAdapter? = null

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var compositeDisposable: a_2
    private var binding: ActivityLiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var createdPoll: CreatedPollData? = null
    private var isRecordingOn: Boolean = false
    private var pollResults: ArrayList<PollResultData> = arrayListOf()

    fun applyCamStatus(metaData: HMSMetaDataValues) {
        setStatusText(getMuteStatusMessage(metaData.cam, hasVideo = true))
        Log.i("LiveSessionActivity", "3")
        handleTutorAudioVideoStatusVisibility(!metaData.cam)
    }

    fun observeError() {
        Logger.d("LiveSessionActivity", "observeError: ")
        // The dialogs are built before the observers attach, since any observer may fire right
        // away with a stored value.
        leaveDialog = createLeaveDialog()
        alertDialog = createAlertDialog()
        muteDialog = createMuteDialog()

        mLiveSessionViewModel.getErrorMessage().observe(this) {
            var errMessage = it
            // Both null and empty messages fall back to the generic text.
            if (errMessage.isNullOrEmpty()) {
                errMessage = getString(R.string.something_went_wrong_try_again)
            }
            if (isZeroLagLive()) {
                leaveDialog?.let { dialog ->
                    DialogUtils.showMessage(dialog, errMessage)
                }
            } else {
                showSessionError(errMessage)
            }
        }

        mLiveSessionViewModel.getAlertErrorMessage().observe(this) {
            var errMessage = it
            if (errMessage.isNullOrEmpty()) {
                errMessage = getString(R.string.something_went_wrong_try_again)
            }
            alertDialog?.let { dialog -> DialogUtils.showMessage(dialog, errMessage) }
        }

        mLiveSessionViewModel.getErrorResponses().observe(this) {
            // Code 0 is a failed join, 1 a failed start and 2 a failed end. Other codes are
            // ignored.
            when (it.code) {
                0 -> {
                    mLiveSessionViewModel.setJoinFailed(true)
                    if (isZeroLagLive()) {
                        leaveDialog?.let { dialog ->
                            DialogUtils.showMessage(
                                dialog,
                                if (it.message.isNonEmpty()) it.message else getString(R.string.failed_to_join_the_live_session)
                            )
                        }
                        handleSessionFailure()
                    } else {
                        // The failure message replaces the server text only when that text is
                        // empty.
                        showSessionErrorDialog(it.code, it.message.isNonEmpty().let { returnMessage -> if (returnMessage) it.message else getString(R.string.failed_to_start_the_live_session) })
                    }
                }
                1 -> {
                    if (isZeroLagLive()) {
                        leaveDialog?.let { dialog ->
                            DialogUtils.showMessage(dialog,
                                if (it.message.isNonEmpty()) it.message else getString(R.string.failed_to_start_the_live_session)
                            )
                        }
                        handleSessionFailure()
                    } else {
                        showSessionErrorDialog(it.code, it.message.isNonEmpty().let { returnMessage -> if (returnMessage) it.message else getString(R.string.failed_to_start_the_live_session) })
                    }
                    // Removing the HMS SDK is wrapped so that an exception there cannot break the
                    // error observer once the dialog has been shown.
                    try {
                        if (mLiveSessionViewModel.isHmsSession().isTrue()) {
                            Logger.d("LiveSessionActivity", "Remove HMS SDK On Error")
                            disconnectHms(0L, removeHmsSdk = true)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                2 -> {
                    if (isZeroLagLive()) {
                        muteDialog?.let { dialog ->
                            DialogUtils.showMessage(
                                dialog,
                                if (it.message.isNonEmpty()) it.message else getString(R.string.failed_to_end_the_live_session)
                            )
                        }
                        handleSessionFailure()
                    } else {
                        showSessionErrorDialog(it.code, it.message.isNonEmpty().let { returnMessage -> if (returnMessage) it.message else getString(R.string.failed_to_start_the_live_session) })
                    }
                }
            }
        }

    }

    /**
     * The previous results are replaced, never added to. With an empty option list, the
     * zero-filled defaults from populatePollResults are shown.
     */
    fun applyPollResults(data: PollResultDataHMS) {
        if (pollResults.size > 0)
            pollResults.clear()

        for (option in data.options) {
            pollResults.add(PollResultData(option.index, option.percent, option.selection))
        }

        populatePollResults(pollResults)

    }

    fun startCameraOptionUpdate() {
        if (!isRecordingOn) {
            lifecycleScope.launch(Dispatchers.Main) {
                withContext(Dispatchers.Main) {
                    isRecordingOn = true
                }
            }
            // This runs at once, before the launched block, so the launched block later sets
            // isRecordingOn back to true on the main thread.
            isRecordingOn = false
        }
    }


    fun observeInternetConnection() {
        Logger.d("LiveSessionActivity", "observeInternetConnection: ")
        mLiveSessionViewModel.getConnectivity()?.internetAvailable?.observe(this) {
            // The connected flag is read again from the connectivity source on each change rather
            // than taken from the emitted value.
            mLiveSessionViewModel.setConnected(mLiveSessionViewModel.getConnectivity()?.isConnected == true)
            // Only a loss of internet is acted on here. A regain triggers nothing beyond updating
            // the connected flag.
            if (!it) {
                runAfterDelay({ runInternetFlow() }, 0L)
                if (isZeroLagLive()) {
                    setPollVisible(true)
                    mLiveSessionViewModel.setInternetLost(true)
                } else {
                    mLiveSessionViewModel.setConnectionLost(true)
                }
            }
        }
    }

    /**
     * The results are merged into createdPoll's options in place, and the whole poll is then
     * pushed to the view model. Nothing happens if there is no poll or it has no options.
     */
    fun populatePollResults(data: ArrayList<PollResultData>) {
        var index = 0

        // When no results have come in, one zero entry is added per option, indexed "0", "1", ...
        // by position. This list is the caller's, so pollResults is filled as well.
        if (data.size == 0) {
            createdPoll?.optionList?.forEach {
                data.add(PollResultData(index.toString(), 0f, 0))
                index += 1
            }
        }

        // Options are labelled "A.", "B.", "C.", ...
        index = 65

        var newPollResult: PollResultData? = null

        createdPoll?.optionList?.let { options ->
            options.forEach {
                // Each option is named by its position in the list, so the first is "A.", the
                // second "B.", and so on; the names do not depend on option.index.
                it.name = index.toChar().toString() + '.'

                // The result whose index equals this option's index is taken, and the search stops
                // at the first match. If none matches, the option keeps its earlier percent and
                // selection.
                for (poll in data) {
                    if (poll.index == it.index) {
                        newPollResult = poll
                        break
                    }
                }

                newPollResult?.let { result ->
                    it.percent = result.percent
                    it.selection = result.selection
                }

                index += 1
                index = index.toChar().code
                // The reset is needed because newPollResult lives outside the loop. Without it, an
                // option with no matching result would receive the previous option's numbers.
                newPollResult = null
            }

            // This runs only when a poll with options exists, so a missing poll leaves the network
            // quality view as it was.
            getNetworkQualityDelegate().setActive(false)
            mLiveSessionViewModel.setPollData(createdPoll, true)
            Log.i("LiveSessionActivity", "setPollResult: Poll Result Data ==> $createdPoll")
        }
    }

    fun checkPollStatus() {
        // The status is compared as the string "1", not a number. An event goes out only while the
        // poll is open and still unanswered.
        if (mLiveSessionViewModel.getPollStatus() == "1") {
            if (!mLiveSessionViewModel.isPollAnswered()) {
                LiveSessionManager.getInstance().getRxBus()
                    .send(ListUpdateEvent(0, LiveSessionManager.getInstance().getUserList().size))
            }
        }
    }

    fun updateHandRaiseStatus(state: HandRaiseState) {
        when (state) {
            // A pending request (HR_REQ) is not counted as a raised hand. Only HR_ACC sets it to
            // true.
            HandRaiseState.HR_REQ -> {
                mLiveSessionViewModel.setHandRaised(false)
                binding?.ivHandRaise?.let {
                    Glide.with(this).load(R.drawable.ic_new_hand_raise_student).into(it)
                }
            }
            HandRaiseState.HR_ACC -> {
                mLiveSessionViewModel.setHandRaised(true)
                binding?.ivHandRaise?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_new_hand_raise_cancel, theme)
                )
            }
            else -> {
                mLiveSessionViewModel.setHandRaised(false)
                // When hand raise is off in the session metadata, the control is disabled and its
                // view refreshed.
                if (!mLiveSessionViewModel.getMetaData().hr) {
                    mLiveSessionViewModel.setHandRaiseEnabled(false)
                    toggleHandRaiseView()
                }
                binding?.ivHandRaise?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_new_hand_raise, theme)
                )
            }
        }
    }

    fun observeInternetFlowNotWorkingDialog() {
        Logger.d("LiveSessionActivity", "observeInternetFlowNotWorkingDialog: ")
        // The dialog is created once and reused if this is called again, but each call adds
        // another observer.
        if (removeParticipantDialog == null) {
            removeParticipantDialog = createInternetFlowDialog()
        }
        mLiveSessionViewModel.getInternetFlowNotWorking().observe(this) {
            // Only an explicit true shows the dialog, while null and false do nothing. The dialog
            // is never dismissed from here.
            if (it != null) {
                if (it) {
                    removeParticipantDialog?.show()
                }
            }
        }
    }
}
