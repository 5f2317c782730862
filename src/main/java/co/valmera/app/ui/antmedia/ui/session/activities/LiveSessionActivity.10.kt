package co.valmera.app.ui.antmedia.ui.session.activities

import actions.ActionHandler.ActionListener
import analytics.AnalyticsTracker
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.Gson
import co.valmera.app.databinding.ActivityLiveSessionBinding
import di.DependencyProvider
import extensions.hide
import extensions.isNotNullOrEmpty
import extensions.isTrue
import extensions.show
import extensions.toAgoraFlag
import handraise.HandRaiseState
import helpers.BlockedPackagesUseCase
import mj.Logger
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import player.LivePlayerListener
import viewmodel.LiveSessionViewModel2

class LiveSessionActivity : BaseActivity(), LivePlayerListener, View.OnClickListener, ActionListener {
    companion object {
        private const val TAG = "LiveSessionActivity"
        const val PARAM_WHO_CALLED_ME = "PARAM_WHO_CALLED_ME"
        private const val PARAM_TITLE = "PARAM_TITLE"

        private const val PARAM_LIST = "PARAM_LIST"
        private const val PARAM_CAMERA_TYPE = "PARAM_CAMERA_TYPE"
        private const val PARAM_TYPE = "PARAM_TYPE"
        private const val PARAM_MIC_TYPE = "PARAM_MIC_TYPE"
        private const val PARAM_VIDEO_TYPE = "PARAM_VIDEO_TYPE"
        private const val PARAM_SCREEN_TYPE = "PARAM_SCREEN_TYPE"
        private const val PARAM_IS_AGORA = "PARAM_IS_AGORA"
        private const val PARAM_PC_SESSION = "PARAM_PC_SESSION"
        private const val PARAM_IS_EXISTING_SESSION = "PARAM_IS_EXISTING_SESSION"
        private const val PARAM_IS_TRIAL_CLASS = "PARAM_IS_TRIAL_CLASS"
        private const val PARAM_ENTITY_ID = "PARAM_ENTITY_ID"
        private const val LIVE_SESSION_ID = "LIVE_SESSION_ID"
        private const val HAND_RAISE_REQ = "HR_REQ"
        private const val HAND_RAISE_REQ_ACCEPT = "HR_ACC"
    }

    private lateinit var whoCalledMe: String
    private var binding: ActivityLiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel2
    private var hmsRoomName: String? = null
    private var entityId = -1
    private var sessionId = -1
    private var stringList: List<String> = ArrayList()
    private var isHostFlag: Boolean? = false
    private var agoraType: Int? = -1
    private var entityName = ""
    private var cameraType = -1
    private var paramList = ParamList()


    val lazyHelper: DependencyProvider by lazy {
        HelperHolder.instance
    }

    override fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        Logger.d(TAG, "onBlockedPackagesFetched")
        super.onBlockedPackagesFetched(blockedPackages)
        // The lookup starts on the main scope, and the result callback then switches back to Main
        // before changing views.
        MainScope().launch {
            BlockedPackagesUseCase(this@LiveSessionActivity).getPackages(blockedPackages, object : BlockedPackagesUseCase.OnPackagesResult {
                override fun onPackagesFetched(
                    pkgs: Array<out Pair<String, String>>,
                    outPkg: Array<out ArrayList<String>>
                ) {
                    Logger.d(TAG, "onPackagesFetched")
                    launch(Dispatchers.Main) {
                        binding?.layoutControls?.blockedPkgLayout?.visibility = View.VISIBLE
                        // One row is inflated for each blocked package and shows only the first
                        // value of its pair. Rows are appended, so a second call adds to the
                        // existing list.
                        pkgs.asIterable().forEachIndexed { i, it ->
                            val pkgItem = layoutInflater.inflate(R.layout.layout_blocked_pkg_item, null)
                            pkgItem.findViewById<TextView>(R.id.pkgName).text = it.first
                            binding?.layoutControls?.blockedPkgLayout?.addView(pkgItem)
                        }
                    }
                }
            })
        }
    }

    fun getIntentData() {
        Logger.d(TAG, "getIntentData: ")
        mLiveSessionViewModel.apply {
            setPcSession(intent.getBooleanExtra(PARAM_PC_SESSION, false))
            setSessionType(sessionType)
            setExistingSession(intent.getStringExtra(PARAM_IS_EXISTING_SESSION))
        }
        whoCalledMe = intent.getStringExtra(PARAM_WHO_CALLED_ME) ?: ""
        isHostFlag = intent.getBooleanExtra(PARAM_IS_TRIAL_CLASS, false)
        agoraType = intent.getIntExtra(PARAM_IS_AGORA, -1)
        mLiveSessionViewModel.setAgoraFlag(agoraType.toAgoraFlag())
        mLiveSessionViewModel.setAgoraType(agoraType)
        AnalyticsTracker.setUserId(mLiveSessionViewModel.userId)

        // The entity extras are read only when the entity key starts with "0". Otherwise entityId,
        // the entity kind and entityName keep their earlier values.
        if (mLiveSessionViewModel.getEntityKey().startsWith("0")) {
            entityId = intent.extras?.getInt(PARAM_ENTITY_ID) ?: 0
            mLiveSessionViewModel.setEntityKind(intent.extras?.getInt(PARAM_TYPE) ?: 0)
            entityName = intent.extras?.getString(PARAM_TITLE) ?: ""
        }else{
            if (mLiveSessionViewModel.getEntityKey() == null){
                mLiveSessionViewModel.setExistingSession("0")
            }
        }

        // The extra may hold the literal text "null", so that is rejected along with null and
        // empty before the Int parse. Any other text that is not a number makes toInt throw.
        if (intent.getStringExtra(LIVE_SESSION_ID).isNotNullOrEmpty() && intent.getStringExtra(LIVE_SESSION_ID) != "null")
            sessionId = intent.getStringExtra(LIVE_SESSION_ID)?.toInt() ?: -1

        mLiveSessionViewModel.hmsMetaDataValues.apply {
            setCam(intent.getBooleanExtra(PARAM_VIDEO_TYPE, true))
            setMic(intent.getBooleanExtra(PARAM_MIC_TYPE, true))
        }
        cameraType = intent.extras?.getInt(PARAM_CAMERA_TYPE) ?: 0
        setPlayerUrl(getDataManager().getPlayerUrl().toString())
        hmsRoomName = intent.getStringExtra(PARAM_SCREEN_TYPE)

        val stringExtra: String? = intent.getStringExtra(PARAM_LIST)
        // The JSON is parsed only when the extra is present, not the text "null", and not empty.
        // Values taken from it replace the sessionId, entityId and entityName read earlier from
        // the other extras.
        if (stringExtra != null && stringExtra != "null" && stringExtra.isNotEmpty()) {
            paramList = Gson().fromJson(stringExtra, ParamList::class.java)
            if (paramList.sessionId != null) {
                sessionId = paramList.sessionId!!
            }
            var ids: String? = null
            // Only the first entity id is used. An empty list throws here, and a first element
            // that is not a number throws in toInt below.
            if (paramList.entityIds != null) ids = paramList.entityIds!![0]
            // With no entityIds, entityId becomes -1 even if PARAM_ENTITY_ID set it above.
            entityId = if (ids != null) ids.toInt() else -1
            // A null entityName becomes the text "null", because toString is called on the
            // nullable value.
            entityName = paramList.entityName.toString()
        }
    }

    fun observeLiveDataEvents() {
        // These observers are registered only while the activity is not marked ready, so repeated
        // calls do not add them twice. The end-state observer below is registered on every call.
        if (!mLiveSessionViewModel.isActivityReady) {
            mLiveSessionViewModel.cameraStateLiveData.observe(this, Observer { isCameraOff: Boolean? ->
                if (isCameraOff.isTrue() && !bottomSheetFragment.isVisible) {
                    binding?.statusText?.let {
                        show(it)
                    }
                    onStatusShown()
                } else {
                    binding?.statusText?.let {
                        hide(it)
                    }
                    updateViewState(true)
                }
            })

            mLiveSessionViewModel.handRaiseLiveData.observe(this, Observer { isActivityHandRaiseClicked: Boolean ->
                Logger.d(TAG, "observeLiveDataEvents: isActivityHandRaiseClicked: $isActivityHandRaiseClicked")
                onHandRaiseClicked(isActivityHandRaiseClicked)
            })

            mLiveSessionViewModel.metaDataLiveData.observe(this, Observer { values: HMSMetaDataValues ->
                if (isZeroLagLive()) {
                    applyMetaDataValues(values)
                    mLiveSessionViewModel.metaDataValues = values
                }
                mLiveSessionViewModel.updateMetaData(values)
            })

            mLiveSessionViewModel.muteLiveData.observe(this, Observer {
                mLiveSessionViewModel.isActivityHandRaise = it
                lifecycleScope.launch(Dispatchers.Main) {
                }
            })

            mLiveSessionViewModel.metaDataValuesLiveData.observe(this, Observer {
                applyMetaDataValues(it)
            })

        }
        mLiveSessionViewModel.endLiveData.observe(this) {
            Logger.d(TAG, "observeLiveDataEvents: ")
            handleEndState(it)
        }
    }

    fun setSeekBar() {
        Logger.d(TAG, "setSeekBar: ")
        binding?.layoutControls?.seekBar?.apply {
            // The bar has eleven positions, 0 to 10, and the stored volume is cast to Int to pick
            // one, so 7.6 shows as 7.
            max = 10
            progress = mLiveSessionViewModel.getVolume().toInt()
        }
        binding?.layoutControls?.seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                Logger.d(TAG, "seek value: $progress")
                // The bar's lowest position is treated as 1, never 0, so the volume passed on
                // always stays between 1 and 10.
                if (progress == 0) {
                    // Setting progress here fires onProgressChanged again with 1, which then goes
                    // through the else branch and stores 1.0 a second time.
                    binding?.layoutControls?.seekBar?.progress = 1
                    mLiveSessionViewModel.setVolume(1.0)
                } else {
                    mLiveSessionViewModel.setVolume(progress.toDouble())
                }

                (mLiveSessionViewModel.audioTrack as? HMSRemoteAudioTrack)?.setVolume(mLiveSessionViewModel.getVolume())

                updateVolumeLevel(mLiveSessionViewModel.getVolume().toInt())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    fun withdrawHandRaise(){
        // Nothing is sent unless the student metadata holds a hand-raise status.
        mLiveSessionViewModel.studentMetaData?.handraiseStatus?.let { it ->
            val reqStatus = when (it) {
                HAND_RAISE_REQ -> HandRaiseState.HR_REQ_WITHDRAW
                HAND_RAISE_REQ_ACCEPT -> HandRaiseState.HR_REQ_ACC_WITHDRAW
                else -> null
            }
            reqStatus?.let {// if hand raise can be withdrawned
                mLiveSessionViewModel.sendHandRaise(it)
                mLiveSessionViewModel.isHandRaiseActive = false
            }
        }
    }

    fun launchStateUpdate(state: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
        }
    }

    fun launchTimedUpdate(value: Long?, state: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
        }
    }



}
