/*
 * Holds the choices made on the preview before a session is joined, so callers can read them back
 * later. Nearly every member is a getter or setter over a private field, with no checks and no
 * side effects. The only derived value is the batch id, parsed from the deeplink's parameter list.
 * The join responses are exposed only as read-only LiveData.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.ui.base.BaseViewModel
import com.google.firebase.messaging.FirebaseMessaging
import common.PermissionHelper
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import processor.FrameProcessor
import recorder.FrameSource
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The tutor's pre-join preview: the session being opened, the camera and mic choices made here,
 * and the audio frames that drive the mic level.
 */
class SessionPreviewViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /**
     * The source and processor of the audio frames behind the mic level. They are null until set,
     * and nothing here creates or releases them.
     */
    private var frameSource: FrameSource? = null
    private var frameProcessor: FrameProcessor? = null
    /**
     * Mic and camera both start on until a setter turns them off.
     */
    private var micOn = true
    private var camOn = true
    private var tutorMicOn = true
    private var tutorCamOn = true
    /**
     * -1 marks facing, type and session id as not set yet. Getters return -1 until a setter runs,
     * so callers must treat it as absent.
     */
    private var cameraFacing = -1
    private var agoraType = -1
    /**
     * Stays null until setExistingSession is given a value.
     */
    private var existingSession: String? = null
    private var title = ""
    private var whoCalledMe = ""
    private var trialClass = false
    private var sessionId = -1
    private var privateChatEnabled = false
    private var newService = false
    private var type = -1
    /**
     * Kept only for getBatchId. Setting it to null makes the batch id null.
     */
    private var paramList: ParamList? = null

    private val joinSession = MutableLiveData<JoinHMSSessionResponseModel>()
    private val joinHmsSession = MutableLiveData<JoinHmsSessionResponseV3>()

    fun joinSessionLiveData(): LiveData<JoinHMSSessionResponseModel> = joinSession
    fun joinHmsSessionLiveData(): LiveData<JoinHmsSessionResponseV3> = joinHmsSession

    fun getFrameSource() = frameSource
    fun setFrameSource(source: FrameSource) {
        frameSource = source
    }

    fun getFrameProcessor() = frameProcessor
    fun setFrameProcessor(processor: FrameProcessor) {
        frameProcessor = processor
    }

    fun isMicOn() = micOn
    fun setMicOn(on: Boolean) {
        micOn = on
    }

    fun isCamOn() = camOn
    fun setCamOn(on: Boolean) {
        camOn = on
    }

    fun setTutorMicOn(on: Boolean) {
        tutorMicOn = on
    }

    fun setTutorCamOn(on: Boolean) {
        tutorCamOn = on
    }

    fun setCameraFacing(facing: Int) {
        cameraFacing = facing
    }

    fun getAgoraType() = agoraType
    fun setAgoraType(type: Int) {
        agoraType = type
    }

    fun getExistingSession() = existingSession
    fun setExistingSession(existing: String?) {
        existingSession = existing
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun getWhoCalledMe() = whoCalledMe
    fun setWhoCalledMe(whoCalledMe: String) {
        this.whoCalledMe = whoCalledMe
    }

    fun isTrialClass() = trialClass
    fun setTrialClass(trialClass: Boolean) {
        this.trialClass = trialClass
    }

    fun getSessionId() = sessionId
    fun setSessionId(id: Int) {
        sessionId = id
    }

    fun isPrivateChatEnabled() = privateChatEnabled
    fun setTutorPrivateChatValue(enabled: Boolean) {
        privateChatEnabled = enabled
    }

    fun isNewServiceEnabled() = newService
    fun setNewService(enabled: Boolean) {
        newService = enabled
    }

    fun getType() = type
    fun setType(type: Int) {
        this.type = type
    }

    fun setParamList(paramList: ParamList?) {
        this.paramList = paramList
    }

    /** The batch the session belongs to, from the deeplink's entity. */
    fun getBatchId(): Int? = paramList?.entityIds?.firstOrNull()?.toIntOrNull()

    /**
     * Maps the permission strings to PermissionHelper's enums and returns them in a new mutable
     * list, which the caller may change.
     */
    fun getPermissionRequests(vararg permissions: String) = PermissionHelper.getPermissionEnumsList(*permissions).toMutableList()
}
