/*
 * Lets a user create, schedule, edit, duplicate or cancel a live class for a batch, a course or
 * several courses. onCreate reads the intent extras to pick one of four entry paths and sets
 * entityId, sessionType, sessionId, isEditMode and isSessionActive, then calls setupViews, which
 * asks the presenter for live data, settings and, in edit mode, the existing session. Presenter
 * callbacks such as onSessionResponse, onExistingSessionLoaded, onLiveDataLoaded and
 * onAssigneesLoaded fill the form and the shared fields scheduleTime, endTime, courseList and
 * maxSessionSpan. A tap on btnGoLive validates the form, runs a conflict check for multiple
 * courses, then calls submitLiveClass. submitLiveClass creates the session or, in edit mode, asks
 * to confirm a reschedule, and the create callbacks either finish the screen or open the session
 * preview.
 */
package co.valmera.app.ui.common.liveClasses

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreateSessionErrorModel
import co.valmera.app.data.model.antmedia.createSessionRM.CreateData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.liveClasses.AssigneeData
import co.valmera.app.data.model.liveClasses.CreateLiveSessionResponseModel
import co.valmera.app.data.model.liveClasses.CreditsExhaustedMessage
import co.valmera.app.data.model.liveClasses.LiveDataResponseModel
import co.valmera.app.data.model.liveClasses.LiveSessionResponse
import co.valmera.app.data.model.liveClasses.LiveSessionV3Response
import co.valmera.app.data.model.liveClasses.SessionDataModel
import co.valmera.app.data.model.liveClasses.SessionResponse
import co.valmera.app.data.model.liveClasses.SlotsLiveClassSuggestionDataModel
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import co.valmera.app.ui.antmedia.ui.session.activities.SessionPreviewActivity
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveActivity
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation

import java.util.Calendar
import java.util.Date

import javax.inject.Inject

import dialogs.AlertDialog2
import dialogs.ConfirmDialog
import mc.DatePickerFragment
import mc.TimePickerFragment

import utils.AppConstants
import utils.DateUtils2
import mj.DeeplinkHandler
import utils.ImageLoader
import mj.Logger
import utils.ShareHelper
import utils.TooltipHelper

import events.AnalyticsEvent

import androidx.core.content.ContextCompat
import com.google.gson.Gson
import androidx.activity.result.contract.ActivityResultContracts
import dialoglisteners.ConfirmDialogListener

import extensions.isGreaterThan
import extensions.isNotNullOrEmptyGlobal
import extensions.isTrue
import extensions.isValidTime
import extensions.visible
import extensions.visibleOrGone

import credits.CreditsMessageHelper
import analytics.Analytics
import co.valmera.app.databinding.ActivityLiveClassBinding
import contract.LiveClassContract

/**
 * Receives presenter results through LiveClassContract. It also acts as the listener for the
 * assignee list (onAssigneeSelected), the suggested-time sheet (onSuggestedTimeSelected) and the
 * session-conflict dialog (onConfirm), so those dialogs call back into this activity.
 */
class AgoraLiveClassesActivity : BaseActivity(), LiveClassContract, AssigneeAdapter.AssigneeListener,
    SuggestedLiveClassTimeBottomSheet.SuggestedTimeListener, SessionInfoDialog.SessionDialogListener {

    /**
     * Each builder writes a different set of extras, and onCreate picks its branch from which keys
     * are present. Changing a key here therefore changes which branch opens the screen.
     */
    companion object LiveClassIntentFactory {

        /**
         * With the multiple-course type, the id goes under PARAM_SESSION_ID. onCreate's second
         * branch, which needs a session id plus that type, then opens an existing session for
         * editing. Any other type stores the id under PARAM_ENTITY_ID, so a non-empty type reaches
         * the first branch and starts a new class. onCreate parses both PARAM_TYPE and
         * PARAM_ENTITY_ID with toInt, so they must hold digit strings.
         */
        fun createLiveClassIntent(
            context: Context,
            type: String? = "",
            batchIdOrCourseId: String? = "",
            isAgora: Int?,
            liveSessionData: CreditsExhaustedMessage? = null,
            isDuplicate: Boolean = false,
            isNewServicesEnabled: Boolean
        ): Intent {
            return if (type == AppConstants.EntityType.MULTIPLE_COURSE.value.toString()) {
                Intent(context, AgoraLiveClassesActivity::class.java)
                    .putExtra("PARAM_SESSION_ID", batchIdOrCourseId)
                    .putExtra("PARAM_TYPE", type)
                    .putExtra("PARAM_IS_AGORA", isAgora)
                    .putExtra("PARAM_CREDIT_EXHAUST_MESSAGE", liveSessionData)
                    .putExtra("PARAM_IS_DUPLICATE", isDuplicate)
                    .putExtra("PARAM_IS_NEW_SERVICES_ENABLED", isNewServicesEnabled)
            } else {
                // This branch does not put PARAM_IS_DUPLICATE, so applyAssignees and setupToolbar
                // read it as false for these screens.
                Intent(context, AgoraLiveClassesActivity::class.java)
                    .putExtra("PARAM_ENTITY_ID", batchIdOrCourseId)
                    .putExtra("PARAM_TYPE", type)
                    .putExtra("PARAM_IS_AGORA", isAgora)
                    .putExtra("PARAM_CREDIT_EXHAUST_MESSAGE", liveSessionData)
                    .putExtra("PARAM_IS_NEW_SERVICES_ENABLED", isNewServicesEnabled)
            }
        }

        /**
         * Stores batchId as PARAM_SESSION_ID and sets no PARAM_TYPE. onCreate therefore reaches
         * its third branch and parses the id with toInt. The batchName argument is stored under
         * PARAM_IS_AGORA, which setupViews reads back with getIntExtra when new services are off.
         */
        fun createAgoraIntent(
            context: Context,
            batchId: String?,
            batchName: Int?,
            liveSessionData: CreditsExhaustedMessage?,
            isNewServicesEnabled: Boolean
        ): Intent {
            return Intent(context, AgoraLiveClassesActivity::class.java)
                .putExtra("PARAM_SESSION_ID", batchId)
                .putExtra("PARAM_IS_AGORA", batchName)
                .putExtra("PARAM_CREDIT_EXHAUST_MESSAGE", liveSessionData)
                .putExtra("PARAM_IS_NEW_SERVICES_ENABLED", isNewServicesEnabled)
        }

        /**
         * Carries no PARAM_TYPE, so onCreate takes the session-id branch. PARAM_IS_DUPLICATE then
         * makes applyAssignees drop edit mode and reset sessionId for multiple-course sessions, so
         * the next submit creates a new session instead of rescheduling.
         */
        fun createDuplicateIntent(
            context: Context,
            sessionId: String?,
            paramList: String,
            isNewServicesEnabled: Boolean,
            isDuplicate: Boolean
        ): Intent {
            return Intent(context, AgoraLiveClassesActivity::class.java)
                .putExtra("PARAM_SESSION_ID", sessionId.toString())
                .putExtra("PARAM_LIST", paramList)
                .putExtra("PARAM_IS_NEW_SERVICES_ENABLED", isNewServicesEnabled)
                .putExtra("PARAM_IS_DUPLICATE", isDuplicate)
        }

        /**
         * Sets no session id, so onCreate's fourth branch runs. That branch parses the PARAM_LIST
         * JSON with Gson to get sessionId, entityIds and entityType. whoCalledMe is passed on
         * unchanged to the session preview.
         */
        fun createFromParamList(
            context: Context,
            paramListLocal: String,
            whoCalledMe: String,
            isNewServicesEnabled: Boolean
        ): Intent {
            return Intent(context, AgoraLiveClassesActivity::class.java)
                .putExtra("PARAM_LIST", paramListLocal)
                .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
                .putExtra("PARAM_IS_NEW_SERVICES_ENABLED", isNewServicesEnabled)
        }

        /**
         * Feeds onCreate's first branch. PARAM_COURSE_NAME is preferred by getCourseName.
         * setupViews checks the schedule switch only when PARAM_IS_SCHEDULED equals 0.
         */
        fun createScheduledIntent(
            context: Context,
            type: String?,
            batchIdOrCourseId: String?,
            isAgora: Int?,
            courseName: String?,
            isScheduled: Int?,
            whoCalledMe: String,
            isNewServicesEnabled: Boolean
        ): Intent {
            return Intent(context, AgoraLiveClassesActivity::class.java)
                .putExtra("PARAM_ENTITY_ID", batchIdOrCourseId)
                .putExtra("PARAM_TYPE", type)
                .putExtra("PARAM_IS_AGORA", isAgora)
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_IS_SCHEDULED", isScheduled)
                .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
                .putExtra("PARAM_IS_NEW_SERVICES_ENABLED", isNewServicesEnabled)
        }

        /**
         * The Int id is stored as a string because onCreate reads PARAM_SESSION_ID with
         * getStringExtra and toInt.
         */
        fun createFromSessionId(
            context: Context,
            sessionId: Int?,
            paramListStr: String,
            isNewServicesEnabled: Boolean
        ): Intent {
            return Intent(context, AgoraLiveClassesActivity::class.java)
                .putExtra("PARAM_SESSION_ID", sessionId.toString())
                .putExtra("PARAM_LIST", paramListStr)
                .putExtra("PARAM_IS_NEW_SERVICES_ENABLED", isNewServicesEnabled)
        }
    }

    /**
     * Assigned by injection in initDependencies. onCreate calls that before any branch, because
     * every branch and setupViews call the presenter.
     */
    @Inject
    lateinit var presenter: LiveClassesView<LiveClassContract>

    /**
     * Set in setupViews and later read when the session preview is opened, so setupViews must have
     * run before any create response arrives.
     */
    private lateinit var whoCalledMe: String
    /**
     * Assigned only in the third and fourth onCreate branches, from PARAM_LIST.
     */
    private lateinit var paramListStr: String
    /**
     * Created anew by showAssigneeSheet. onAssigneesLoaded checks isShowing to decide between
     * appending a page to the open sheet and opening a new sheet.
     */
    private var assigneeSheet: BottomSheetDialog? = null
    private var assigneeAdapter: AssigneeAdapter? = null
    /**
     * Inflated first in onCreate. Every view access in the class goes through it, so nothing may
     * touch it earlier.
     */
    private lateinit var liveClassBinding: ActivityLiveClassBinding
    /**
     * Stored by applyAssignees. When the course list changes in onActivityResult, the selected
     * assignee is reset to this user.
     */
    private var currentUser: AssigneeData? = null
    /**
     * -1 until a folder comes from parentFolderDetails or from the folder picker. It is passed as
     * is to every create and reschedule call.
     */
    private var parentFolderId: Int? = -1
    /**
     * getShareEntityIdValue uses this only when it is positive; otherwise it falls back to
     * entityId.
     */
    private var promotedCourseId: Int = -1
    /**
     * Read in onCreate before injection. Throughout the class it chooses between the ...ForService
     * presenter calls, which use paramList, and the older calls, which use entityId, sessionType
     * and sessionId.
     */
    private var isNewServicesEnabled: Boolean = false
    /**
     * Inserted into the tooltip text when ivAllowJoinInfo is tapped. It is read at tap time, so
     * the latest response value is used.
     */
    private var maxDemoTime: String = ""
    /**
     * -1 until onCreate or a response sets it. Comparing it with the EntityType values turns on
     * the multiple-course end time, assignee, folder and promotion features.
     */
    private var sessionType: Int = -1
    /**
     * -1 when unknown. Used as the entity for live data fetches and as the share target fallback.
     */
    private var entityId: Int = -1
    /**
     * -1 for a new class. applyAssignees resets it to -1 for duplicates, and the conflict check,
     * reschedule and delete all use it.
     */
    private var sessionId: Int = -1
    /**
     * True when an existing session is loaded. setupViews then skips the initial live-data fetch
     * and fetches the session instead, and submit goes through the reschedule dialog.
     */
    private var isEditMode: Boolean = false
    /**
     * When this and isEditMode are both true, the bind methods prefill the form for an update.
     * When only isEditMode is true, the options menu offers the delete item.
     */
    private var isSessionActive: Boolean = false
    private val durationOptions: ArrayList<Long> = arrayListOf(
        900L, 1800L, 2700L, 3600L, 4500L, 5400L,
        6300L, 7200L, 8100L, 9000L, 9900L, 10800L,
        11700L, 12600L, 13500L, 14400L
    )
    /**
     * Epoch millis of the class end, used only for multiple courses. setupViews defaults it to one
     * hour after the screen opens, and updateEndTimeFromSelection replaces it only when the picked
     * time is after scheduleTime.
     */
    private var endTime: Long = -1
    /**
     * -1 until a response supplies a span. While it is -1, the span check does not limit a
     * scheduled multiple-course submit.
     */
    private var maxSessionSpan: Long = -1
    /**
     * Created in setupViews with seconds and millis zeroed. It holds the picked start.
     * showDatePicker and showTimePicker dereference it with !!, and submitLiveClass copies it into
     * scheduleTime.
     */
    private var selectedDate: Calendar? = null
    /**
     * Scratch calendar for the end time. It is cleared and refilled before each use, so its
     * earlier state does not matter.
     */
    private var endCalendar = Calendar.getInstance()
    /**
     * Courses for a multiple-course class. It is filled from session responses, seeded with the
     * current entity in onCreate, or replaced by the course picker result. Only entries with
     * isSelected == 1 count in getSelectedCourseIds.
     */
    private val courseList: ArrayList<LiveCourseModel> = ArrayList()
    /**
     * An empty ParamList until onCreate parses PARAM_LIST. The service-based fetch, create and
     * delete calls read entityType, sessionId and stackType from it.
     */
    private var paramList = ParamList()

    /**
     * Injection must come before onAttach, because presenter is lateinit and is not set until
     * inject runs.
     */
    private fun initDependencies() {
        getAppComponent().inject(this)
        presenter.onAttach(this)
    }

    /**
     * Does nothing for a null or empty name, so the banner keeps its earlier state.
     * updatePromoVisibility later shows the banner only when this has filled tvCoursePromoted.
     */
    private fun showPromotedCourse(courseName: String?) {
        if (courseName.isNullOrEmpty()) {
            return
        }
        liveClassBinding.layoutCoursePromoted.visibility = View.VISIBLE
        liveClassBinding.tvCoursePromoted.text = String.format(
            getString(R.string.course_s_getting_promoted),
            courseName.toString()
        )
    }

    /**
     * The when has no else, so response types other than the two handled here are ignored.
     */
    override fun onSessionResponse(response: SessionResponse) {
        when (response) {
            is LiveSessionResponse -> bindLiveSessionResponse(response)
            is LiveSessionV3Response -> bindLiveSessionV3Response(response)
        }
    }

    /**
     * Binds the older response shape. isNewServicesEnabled decides whether the toggles come from
     * boolean fields or from integer flags that count as on only when they equal 1.
     */
    private fun bindLiveSessionResponse(response: LiveSessionResponse) {
        liveClassBinding.etTitle.setText(response.title)

        val showAttendanceAfterClass: Boolean
        val scheduleClass: Boolean
        val showVideoOnWeb: Boolean
        if (isNewServicesEnabled) {
            scheduleClass = response.isScheduled
            showAttendanceAfterClass = response.showRecordingOnWeb
            showVideoOnWeb = response.canAttendFromWeb
        } else {
            // A null flag compares unequal to 1, so it reads as off.
            scheduleClass = response.isSchedule == Integer.valueOf(1)
            showAttendanceAfterClass = response.showVideoOnWeb == Integer.valueOf(1)
            showVideoOnWeb = response.isWeb == Integer.valueOf(1)
        }

        // An active session being edited is prefilled for an update and submit is enabled.
        // Otherwise the toggles are copied and live data for the session's entity is fetched.
        if (isEditMode && isSessionActive) {
            // Set before updateCourseNames, which further down overwrites studentCount with the
            // sum of the course subscribers.
            studentCount = response.expectedStudents ?: 0
            updateStudentCountText()
            // Forced to 1 whatever the switch shows, so the create callbacks take the scheduled
            // path: they show a toast and finish.
            isScheduled = 1
            scheduleTime = DateUtils2.parseDateTime(response.scheduleTime)
            // The parsed start is copied into selectedDate because submitLiveClass recomputes
            // scheduleTime from selectedDate. A null scheduleTime becomes epoch 0.
            val date = Calendar.getInstance().time
            date.time = scheduleTime ?: 0
            selectedDate?.time = date
            selectedDate?.set(Calendar.SECOND, 0)
            selectedDate?.set(Calendar.MILLISECOND, 0)
            liveClassBinding.tvStartDateTime.text = DateUtils2.formatDateTime(date.time)
            sessionType = response.type ?: -1
            // map is used only for its side effect. Each course is appended to courseList and
            // marked selected, so getSelectedCourseIds includes it.
            response.courses?.map { course ->
                val liveCourseModel = LiveCourseModel()
                liveCourseModel.name = course.name
                liveCourseModel.courseId = course.id
                liveCourseModel.subscribers = course.subscribers
                liveCourseModel.isSelected = 1
                courseList.add(liveCourseModel)
            }
            // isChanged is false, so no toast is shown. The course label and student count are
            // still rebuilt from courseList.
            updateCourseNames(courseList, false)

            liveClassBinding.btnGoLive.text = getString(R.string.update_schedule)
            liveClassBinding.btnGoLive.background = ContextCompat.getDrawable(
                this@AgoraLiveClassesActivity,
                R.drawable.bg_button_click_color_primary
            )
            liveClassBinding.switchAttendFromWeb.isChecked = response.isWeb == Integer.valueOf(1)
            liveClassBinding.switchShowRecordingOnWeb.isChecked = response.showVideoOnWeb == Integer.valueOf(1)
            // Enables submit even if the title watcher left it disabled.
            canSubmit = true
        } else {
            // The switch listener from setupViews runs here and sets isScheduled and scheduleTime
            // from selectedDate. The block below then replaces scheduleTime with the server value.
            liveClassBinding.switchSchedule.isChecked = scheduleClass
            if (liveClassBinding.switchSchedule.isChecked) {
                scheduleTime = DateUtils2.parseDateTime(response.scheduleTime)
                val date = Calendar.getInstance().time
                date.time = scheduleTime ?: 0
                selectedDate?.time = date
                selectedDate?.set(Calendar.SECOND, 0)
                selectedDate?.set(Calendar.MILLISECOND, 0)
                liveClassBinding.tvStartDateTime.text = DateUtils2.formatDateTime(date.time)
            }
            liveClassBinding.switchAttendFromWeb.isChecked = showVideoOnWeb
            liveClassBinding.switchShowRecordingOnWeb.isChecked = showAttendanceAfterClass

            // An absent entity id becomes -1 and is still passed to the live-data fetch below.
            entityId = response.entityId ?: -1

            sessionType = response.type ?: -1

            // The service call identifies the session through paramList; the older call uses
            // entityId and sessionType.
            if (isNewServicesEnabled) {
                presenter.fetchLiveDataForService(paramList.entityType.toString(), paramList.sessionId, entityId)
            } else {
                presenter.fetchLiveData(entityId, sessionType)
            }
        }

        // Runs on both paths, but applyAssignees returns at once unless sessionType is
        // multiple-course.
        applyAssignees(
            response.defaultAssignee, response.currentUser
        )
    }

    /**
     * Binds the V3 shape. The fields are booleans, and the type string is turned into a number by
     * ShareHelper. For multiple courses this also restores the end time, folder, promotion, demo
     * toggle and maxSessionSpan.
     */
    private fun bindLiveSessionV3Response(response: LiveSessionV3Response) {
        liveClassBinding.etTitle.setText(response.title)

        if (isEditMode && isSessionActive) {
            studentCount = response.expectedStudents ?: 0
            updateStudentCountText()
            liveClassBinding.switchSchedule.isChecked = response.isScheduled
            isScheduled = 1
            scheduleTime = DateUtils2.parseToMillis(response.scheduleTime, true)
            val date = Calendar.getInstance().time
            date.time = scheduleTime ?: 0
            selectedDate?.time = date
            selectedDate?.set(Calendar.SECOND, 0)
            selectedDate?.set(Calendar.MILLISECOND, 0)
            liveClassBinding.tvStartDateTime.text = DateUtils2.formatDateTime(date.time)
            response.type?.let {
                sessionType = ShareHelper.getInstance().getEntityTypeValue(it)
            }
            // The saved end time is restored only when the organization allows multiple live
            // classes. endTime takes the parsed value, but endCalendar and the label change only
            // when that value is above 1.
            if (sessionType == AppConstants.EntityType.MULTIPLE_COURSE.value) {
                val settingsModel = presenter.getOrganizationSettings()
                if (settingsModel?.isMultipleLiveClassEnabled.isTrue()) {
                    if (response.expectedEndTime.isNotNullOrEmptyGlobal()) {
                        response.expectedEndTime?.let {
                            endTime = DateUtils2.parseToMillis(it, true)
                            if (endTime > 1) {
                                endCalendar.timeInMillis = endTime
                                liveClassBinding.tvEndTimeValue.text =
                                    DateUtils2.formatTime(
                                        endTime,
                                        DateUtils2.TIME_PATTERN
                                    )
                            }
                        }
                    }
                }
            }

            // withIndex lets the first course fill the promoted-course banner, but only when
            // neither the intent nor paramList gave a course name.
            response.courses?.withIndex()?.map { course ->
                val liveCourseModel = LiveCourseModel()
                liveCourseModel.name = course.value.name
                liveCourseModel.courseId = course.value.id
                liveCourseModel.subscribers = course.value.subscribers
                liveCourseModel.isSelected = 1
                courseList.add(liveCourseModel)
                if (course.index == 0 && getCourseName().isNullOrEmpty()) {
                    showPromotedCourse(course.value.name)
                }
            }

            updateCourseNames(courseList, false)

            liveClassBinding.btnGoLive.text = getString(R.string.update_schedule)
            liveClassBinding.btnGoLive.background = ContextCompat.getDrawable(
                this@AgoraLiveClassesActivity,
                R.drawable.bg_button_click_color_primary
            )
            liveClassBinding.switchAttendFromWeb.isChecked = response.canAttendFromWeb
            liveClassBinding.switchShowRecordingOnWeb.isChecked = response.showRecordingOnWeb
            canSubmit = true
        } else {
            liveClassBinding.switchSchedule.isChecked = response.isScheduled
            if (liveClassBinding.switchSchedule.isChecked) {
                scheduleTime = DateUtils2.parseToMillis(response.scheduleTime, true)
                val date = Calendar.getInstance().time
                date.time = scheduleTime ?: 0
                selectedDate?.time = date
                selectedDate?.set(Calendar.SECOND, 0)
                selectedDate?.set(Calendar.MILLISECOND, 0)
                liveClassBinding.tvStartDateTime.text = DateUtils2.formatDateTime(date.time)
            }
            liveClassBinding.switchAttendFromWeb.isChecked = response.canAttendFromWeb
            liveClassBinding.switchShowRecordingOnWeb.isChecked = response.showRecordingOnWeb

            entityId = response.entityId ?: -1
            response.type?.let {
                sessionType = ShareHelper.getInstance().getEntityTypeValue(it)
            }

            if (isNewServicesEnabled) {
                presenter.fetchLiveDataForService(paramList.entityType.toString(), paramList.sessionId, entityId)
            } else {
                presenter.fetchLiveData(entityId, sessionType)
            }
        }

        applyAssignees(
            response.defaultAssignee, response.currentUser
        )

        // These settings are read only for multiple-course sessions whose organization has
        // mmServiceEnabledOnCourses set; otherwise they keep their earlier values.
        if (sessionType == AppConstants.EntityType.MULTIPLE_COURSE.value) {
            val settingsModel = presenter.getOrganizationDetails()
            if (settingsModel?.mmServiceEnabledOnCourses.isTrue()) {
                liveClassBinding.layoutGlobalFolder.visibility =
                    visibleOrGone(response.isglobalFolderEnabled.isTrue())
                response.parentFolderDetails?.let { parentFolderDetails ->
                    parentFolderId = parentFolderDetails.folderId
                    liveClassBinding.tvFolderName.text = parentFolderDetails.folderName
                    liveClassBinding.tvFolderName.setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.DE000000
                        )
                    )
                    liveClassBinding.rbFolderYes.isChecked = true
                    // Setting isChecked does not run a click listener. performClick runs
                    // rbFolderYes's listener, which shows layoutFolderSelection.
                    liveClassBinding.rbFolderYes.performClick()
                }
                // The banner is hidden first. updatePromoVisibility below shows it again only if
                // sharing is enabled and the banner has text.
                liveClassBinding.layoutCoursePromoted.visibility = View.GONE
                response.promotedCourseId?.let {
                    promotedCourseId = it.toInt()
                    // For example, a promotedCourseId of "0" gives 0, so the share switch is off
                    // and the share id falls back to 0.
                    liveClassBinding.switchShareLiveClass.isChecked = (promotedCourseId > 0)
                    updatePromoVisibility(response.isLiveClassShareEnabled.isTrue())
                }
                response.maxDemoTime?.let {
                    maxDemoTime = it
                }
                response.demoToggleTag?.let {
                    liveClassBinding.layoutDemoToggle.visibility = visibleOrGone(it.toInt().isTrue())
                }
                // An absent span becomes -1, which turns off the span check in btnGoLive's
                // handler.
                maxSessionSpan = response.maxSessionSpan ?: -1
            }
        }
    }

    /**
     * If the session is not eligible, shows the server message, with a recharge action when the
     * flag equals 1, and stops. The return if expression only returns Unit from whichever snackbar
     * call ran.
     */
    override fun onSessionDataLoaded(response: CreateData) {
        if (response.session.isLiveClassEliglible == Integer.valueOf(0)) {
            return if (response.session.showRechargeButton == Integer.valueOf(1)) {
                showRechargeSnackbar(response.message)
            } else {
                showSnackbar(response.message)
            }
        }

        // A scheduled class posts AnalyticsEvent on the application's event bus and closes the
        // screen. An immediate class opens the preview and then closes this screen.
        if (isScheduled == 1) {
            showToast(getString(R.string.live_class_is_scheduled))
            (application as ValmeraApplication).getEventBus().post(AnalyticsEvent())
            finish()
        } else {
            // fromBatch is true only when the logged-in user's type equals 3.
            val fromBatch = (presenter.getLoggedInUser().type == 3)
            val sessionId = response.session.liveSessionId.toString()
            val whoCalledMe = whoCalledMe
            startActivity(
                SessionPreviewActivity.Launcher.createIntent(
                    this@AgoraLiveClassesActivity, fromBatch, sessionId,
                    false, "0", whoCalledMe, null, presenter.getUserId(),
                    response.session.title, sessionType, isNewServicesEnabled
                )
            )

            finish()
        }
    }

    /**
     * The sheet gets this activity as its listener; choosing a time there calls
     * onSuggestedTimeSelected.
     */
    override fun onSuggestionReceived(suggestionDataModel: SlotsLiveClassSuggestionDataModel) {
        SuggestedLiveClassTimeBottomSheet(suggestionDataModel, this).show(
            supportFragmentManager,
            "SuggestedLiveClassTimeBottomSheet"
        )
    }

    /**
     * Called by SessionInfoDialog after showSessionInfo listed conflicting sessions; accepting
     * continues with the normal submit.
     */
    override fun onConfirm() {
        submitLiveClass()
    }

    /**
     * Builds the end on the same day as scheduleTime and sets only the hour and minute. Example:
     * start 10:00; picking 11:30 gives an end of 11:30 that day. Picking 09:00 shows the error and
     * leaves endTime unchanged. Because the day comes from the start, the end can never fall on a
     * later day. With a null scheduleTime, the cleared calendar keeps no start date and the check
     * compares against 0.
     */
    private fun updateEndTimeFromSelection(hour: Int, minute: Int) {
        endCalendar.clear()
        scheduleTime?.let {
            endCalendar.timeInMillis = it
        }
        endCalendar.set(Calendar.HOUR_OF_DAY, hour)
        endCalendar.set(Calendar.MINUTE, minute)
        endCalendar.set(Calendar.SECOND, 0)
        if (endCalendar.timeInMillis <= (scheduleTime ?: 0)) {
            // If end time is before start time, show error
            showErrorSnackbar(
                getString(R.string.end_time_less_than_start_time_error),
                true
            )
        } else {
            // Set end time
            endTime = endCalendar.time.time
            liveClassBinding.tvEndTimeValue.text = DateUtils2.formatTime(endTime, DateUtils2.TIME_PATTERN)
        }
    }

    /**
     * Hides the keyboard and seeds the dialog from selectedDate, which setupViews must already
     * have created. Dates before today cannot be picked. After a date is chosen the time picker
     * opens at once, so scheduleTime changes only after a time is picked too.
     */
    private fun showDatePicker() {
        hideKeyboard()
        val dialog = DatePickerFragment()
        selectedDate!!.apply {
            dialog.setDate(
                get(Calendar.YEAR),
                get(Calendar.MONTH),
                get(Calendar.DAY_OF_MONTH)
            )
        }
        // The minimum date is taken from the current clock each time the dialog opens.
        dialog.setMinDate(Calendar.getInstance().timeInMillis)
        dialog.setOnDateSetListener { year, month, dayOfMonth ->
            selectedDate?.apply {
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, month)
                set(Calendar.DAY_OF_MONTH, dayOfMonth)
            }
            showTimePicker()
        }
        dialog.show(supportFragmentManager, DatePickerFragment.TAG)
    }

    /**
     * Seeds the picker with selectedDate's hour and minute. The chosen time is written back with
     * seconds and millis zeroed, and scheduleTime and the start label are updated together.
     */
    private fun showTimePicker() {
        val timePickerFragment = TimePickerFragment().apply {
            setTime(
                selectedDate!!.get(Calendar.HOUR_OF_DAY),
                selectedDate!!.get(Calendar.MINUTE),
                false
            )
            setOnTimeSetListener { hour, minute ->
                // Update selected start time
                selectedDate?.apply {
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, minute)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)

                    val startTime = time.time
                    scheduleTime = startTime
                    liveClassBinding.tvStartDateTime.text = DateUtils2.formatDateTime(startTime)
                    // Moving the start also moves an existing end onto the new start day, keeping
                    // its clock time. Example: start changed from Monday to Tuesday 10:00 with end
                    // 11:00 gives an end of Tuesday 11:00.
                    if (sessionType == AppConstants.EntityType.MULTIPLE_COURSE.value) {
                        val settings = presenter.getOrganizationSettings()
                        // Update end time if it was already set
                        if (settings?.isMultipleLiveClassEnabled.isTrue() && endTime > 0) {
                            updateEndTimeFromSelection(
                                endCalendar.get(Calendar.HOUR_OF_DAY),
                                endCalendar.get(Calendar.MINUTE)
                            )
                        }
                    }
                }
                // Only warns: the past time stays selected. submitLiveClass blocks a past start
                // later, but only when the class is scheduled.
                if (selectedDate?.time?.before(Calendar.getInstance().time) == true) {
                    showErrorSnackbar(
                        getString(R.string.class_time_should_be_after_current_time),
                        true
                    )
                }
            }
        }
        timePickerFragment.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    /**
     * The picker opens at the current endTime; the choice is validated in
     * updateEndTimeFromSelection.
     */
    private fun showEndTimeDialog() {
        endCalendar.clear()
        endCalendar.timeInMillis = endTime

        val timePickerFragment = TimePickerFragment().apply {
            setTime(
                endCalendar.get(Calendar.HOUR_OF_DAY),
                endCalendar.get(Calendar.MINUTE),
                false
            )
            setOnTimeSetListener { hour, minute ->
                updateEndTimeFromSelection(hour, minute)
            }
        }
        timePickerFragment.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    /**
     * Fills the go-live label with the current studentCount; callers update studentCount before
     * calling this.
     */
    private fun updateStudentCountText() {
        liveClassBinding.tvGoLiveWithStudents.text =
            String.format(getString(R.string.go_live_with_n_students), studentCount.toString())
    }

    /**
     * The snackbar stays until dismissed. Its action starts SmsRechargeActivity with request code
     * 9098, and onActivityResult fetches live data again when that returns RESULT_OK.
     */
    private fun showRechargeSnackbar(message: String) {
        val parentLayout: View = findViewById(R.id.llLayout)
        val snackbar = Snackbar.make(
            parentLayout,
            message, Snackbar.LENGTH_INDEFINITE
        )
        snackbar.setTextColor(ContextCompat.getColor(this, R.color.black))
        snackbar.setBackgroundTint(
            ContextCompat.getColor(
                this,
                R.color.color_CEE7F5
            )
        )
        snackbar.setActionTextColor(
            ContextCompat.getColor(
                this,
                R.color.colorPrimary
            )
        )
        snackbar.setAction(getString(R.string.recharge_now)) {
            startActivityForResult(
                Intent(this, SmsRechargeActivity::class.java).putExtra("live", true),
                9098
            )
        }
        snackbar.show()
    }

    /**
     * Nothing is shown unless both headingText and alertString are present. The var lets the
     * listener, built inside the constructor call, reach the dialog afterwards to dismiss it.
     */
    override fun onCreateSessionError(errorData: CreateSessionErrorModel) {
        var isDialogShown: AlertDialog2? = null
        if (errorData.headingText != null && errorData.alertString != null) {
            isDialogShown = AlertDialog2(
                this,
                3,
                R.drawable.ic_publish_dialog,
                errorData.headingText!!,
                errorData.alertString!!,
                errorData.buttonText ?: getString(R.string.okay),
                object : AlertDialog2.ConfirmDialogListener {
                    override fun onConfirm(type: Int) {
                        // Lets the presenter react to the acknowledged error before the dialog
                        // closes.
                        presenter.onSessionErrorAcknowledged()
                        isDialogShown?.dismiss()
                    }

                    override fun onCancel(type: Int) {}
                }
            )
            isDialogShown.show()
        }
    }

    /**
     * Uses the same eligibility rule as onSessionDataLoaded, but data is nullable. With null data
     * the comparison is false, so the flow continues to the scheduled or preview step.
     */
    override fun onCreateSessionResponse(response: CreateLiveSessionResponseModel) {
        if (response.data?.isLiveClassEliglible == Integer.valueOf(0)) {
            val shouldShowRecharge =
                response.data?.showRechargeButton == Integer.valueOf(1)
            if (shouldShowRecharge) {
                showRechargeSnackbar(response.message)
            } else {
                showSnackbar(response.message)
            }
            return
        }

        if (isScheduled == 1) {
            showToast(getString(R.string.live_class_is_scheduled))
            (application as ValmeraApplication).getEventBus().post(AnalyticsEvent())
            finish()
        } else {
            openSessionPreview(response)
        }
    }

    /**
     * Fills the form from the entity's live data: title, recharge notice, student count, promo
     * card, credits warning, assignees, folder, share, demo toggle and session span. The refetch
     * after a recharge runs this again.
     */
    override fun onLiveDataLoaded(response: LiveDataResponseModel) {
        // setText on the title runs the title watcher, which enables submit whenever the resulting
        // title is non-empty.
        setTitleFromBatch(response.data?.prefilledTitle)

        if (response.data != null && sessionType == AppConstants.EntityType.MULTIPLE_COURSE.value) {
            // The recharge notice is shown only for multiple-course classes and only when the
            // message is non-empty.
            if (response.data!!.rechargeMessage.isNotEmpty()) {
                showRechargeSnackbar(response.data!!.rechargeMessage)
            }
        }
        // Replaces studentCount only when the response supplies maxStudents; otherwise the earlier
        // value stays.
        response.data?.maxStudents?.let {
            studentCount = it
            updateStudentCountText()
        }

        response.data?.liveCardPromo?.let {
            liveClassBinding.layoutLiveCardPromo.visibility = View.VISIBLE
            ImageLoader.setBackgroundColor(
                liveClassBinding.cardLiveCardPromo, it.bgColor, "#FFF9ED"
            )
            liveClassBinding.tvLiveCardPromoText.text = it.text
            ImageLoader.loadImage(
                liveClassBinding.ivLiveCardPromoIcon,
                it.icon,
                ContextCompat.getDrawable(this, R.drawable.ic_no_connection)
            )

            // The promo deeplink is handled when the promo card is tapped.
            it.deeplink?.let { deeplink ->
                liveClassBinding.layoutLiveCardPromo.setOnClickListener {
                    DeeplinkHandler.DeeplinkLauncher.handleDeeplink(
                        this,
                        deeplink,
                        presenter.getLoggedInUser().type
                    )
                }
            }
        }

        // The credits warning comes from the launching intent, not from the response, and is shown
        // again on every live-data load.
        intent.getParcelableExtra<CreditsExhaustedMessage>("PARAM_CREDIT_EXHAUST_MESSAGE")?.let {
            CreditsMessageHelper.showCreditsWarning(
                liveClassBinding.tvCreditsWarning, it, this@AgoraLiveClassesActivity
            )
        }

        // Has an effect only for multiple courses; it also applies the duplicate reset.
        applyAssignees(
            defaultAssignee = response.data?.defaultAssignee,
            currentUser = response.data?.currentUser
        )

        liveClassBinding.layoutGlobalFolder.visibility =
            visibleOrGone(response.data?.isglobalFolderEnabled.isTrue())

        response.data?.let {
            updatePromoVisibility(it.isLiveClassShareEnabled.isTrue())
            liveClassBinding.switchShareLiveClass.isChecked = it.isLiveClassShareable.isTrue()
        }

        response.data?.maxDemoTime?.let {
            maxDemoTime = it
        }
        response.data?.demoToggleTag?.let {
            liveClassBinding.layoutDemoToggle.visibility = visibleOrGone(it.toInt().isTrue())
        }
        // Any earlier span is replaced, and a missing value turns the span check off.
        maxSessionSpan = response.data?.maxSessionSpan ?: -1
    }

    /**
     * The course-promoted banner needs both sharing enabled and banner text, which only
     * showPromotedCourse sets.
     */
    private fun updatePromoVisibility(show: Boolean) {
        liveClassBinding.layoutShareLiveClass.visibility = visibleOrGone(show)
        liveClassBinding.layoutCoursePromoted.visibility =
            visibleOrGone(show && liveClassBinding.tvCoursePromoted.text.isNotEmpty())
    }

    /**
     * Handles paging. If the sheet is already open, the new page is appended and nothing is
     * reselected. Otherwise a new sheet is opened, but only for a non-null list. The presenter's
     * selected assignee is then highlighted, or position 0 if it is not found, and the label is
     * refreshed.
     */
    override fun onAssigneesLoaded(assignees: ArrayList<AssigneeData>?) {
        if (assigneeSheet?.isShowing == true) {
            assigneeAdapter?.addAssignees(assignees)
            return
        } else {
            if (assignees != null) {
                showAssigneeSheet(assignees)
            }
        }
        val position = assigneeAdapter?.findPositionByUserId(presenter.getSelectedAssignee()?.userId)
        assigneeAdapter?.setSelectedPosition(position ?: 0)
        showCurrentAssignee()
    }

    /**
     * Stores the choice in the presenter, which the create calls read through getSelectedAssignee.
     */
    override fun onAssigneeSelected(assignee: AssigneeData) {
        assigneeSheet?.dismiss()
        presenter.setSelectedAssignee(assignee)
        liveClassBinding.tvAssigneeName.text = assignee.name
    }

    /**
     * Builds a new sheet and adapter each time, replacing the fields. The scroll listener asks for
     * the next page with the two-argument fetchAssignees once the last row is fully reached. Its
     * answer returns through onAssigneesLoaded while the sheet is showing, and is appended there.
     */
    private fun showAssigneeSheet(list: ArrayList<AssigneeData>) {
        assigneeSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottomsheet_assignee_list_liveclass, null)
        val rv = view?.findViewById<RecyclerView>(R.id.rv_assignee_list)
        val cancel = view?.findViewById<TextView>(R.id.tv_assignee_cancel)
        assigneeAdapter = AssigneeAdapter(list, this@AgoraLiveClassesActivity)
        rv?.apply {
            layoutManager = LinearLayoutManager(this@AgoraLiveClassesActivity)
            adapter = assigneeAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    try {
                        val linearLayoutManager =
                            recyclerView.layoutManager as? LinearLayoutManager
                                ?: return
                        val lastItem = linearLayoutManager.findLastVisibleItemPosition()
                        val view = linearLayoutManager.findViewByPosition(lastItem)
                        // getGlobalVisibleRect is true when any part of the last row is on screen;
                        // a missing view counts as not visible.
                        val targetView = view?.getGlobalVisibleRect(Rect()) ?: false
                        // All conditions must hold: the last item is the final adapter row,
                        // scrolling has stopped, that row is visible, no load is running and the
                        // presenter reports more items.
                        if (lastItem + 1 == linearLayoutManager.itemCount
                            && newState == RecyclerView.SCROLL_STATE_IDLE && targetView
                            && !presenter.isLoading() && presenter.hasMoreItems()
                        )
                            presenter.fetchAssignees(getSelectedCourseIds(), false)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }
        cancel?.setOnClickListener {
            assigneeSheet?.dismiss()
        }
        assigneeSheet?.setContentView(view)
        assigneeSheet?.show()
    }

    /**
     * Shows the presenter's selected assignee; a null assignee sets a null text.
     */
    private fun showCurrentAssignee() {
        liveClassBinding.tvAssigneeName.text =
            presenter.getSelectedAssignee()?.name
    }

    /**
     * Gates btnGoLive. The title watcher, the edit-mode prefills and setupViews (which sets it
     * false) are the only places that change it.
     */
    private var canSubmit = false
    private var studentCount = 0
    private var isScheduled: Int = 0  // 0 for no, 1 for yes
    /**
     * Epoch millis of the start, or null when the schedule switch is turned off. submitLiveClass
     * overwrites it from selectedDate.
     */
    private var scheduleTime: Long? = null

    /**
     * Shows at most the first three names joined by commas and counts the rest as a plus number.
     * studentCount becomes the sum of all subscribers, skipping nulls. Example: five courses A to
     * E with 10, 20, null, 5 and 5 subscribers give "A, B, C", "+2" plus the more text, a count of
     * 40, and a hidden add icon. When isChanged is true, a toast reports 4 added courses.
     */
    @SuppressLint("StringFormatInvalid")
    private fun updateCourseNames(courses: ArrayList<LiveCourseModel>, isChanged: Boolean) {
        val courseNames = StringBuilder()
        var studentCount = 0

        // Names after the third are skipped, but their subscribers are still added to the total.
        for (i in courses.indices) {
            if (i == 0) {
                courseNames.append(courses[i].name)
            } else if (i < 3) {
                courseNames.append(", ").append(courses[i].name)
            }

            courses[i].subscribers?.let {
                studentCount += it
            }
        }

        this.studentCount = studentCount
        updateStudentCountText()

        val batchText = courseNames.toString().trim()
        liveClassBinding.tvCourseNames.text = batchText

        if (courses.size > 3) {
            val additionalCount = courses.size - 3
            liveClassBinding.tvMoreCourses.text = "+" + additionalCount + getString(R.string.space_more)
        } else {
            liveClassBinding.tvMoreCourses.text = getString(R.string.add_more_courses)
        }

        // The add icon is shown only while three or fewer courses are listed.
        liveClassBinding.ivAddCourses.visibility = visibleOrGone(courses.size <= 3)

        // show toast to show how many courses have been selected. first course doesnt count
        if (courses.size > 1) {
            if (isChanged)
                Toast.makeText(
                    this,
                    getString(R.string.more_course_added, (courses.size - 1)),
                    Toast.LENGTH_SHORT
                ).show()
        }
    }

    /**
     * Wires the form and starts the first fetches. Listeners are attached before the edit-mode
     * session fetch further down, so a later response that checks the schedule switch also updates
     * isScheduled and scheduleTime.
     */
    private fun setupViews() {
        liveClassBinding.switchWhiteboardAccess.isChecked =
            presenter.dataManager.getWhiteboardAccess().isTrue()
        // A new class fetches live data here. In edit mode it comes later, from the bind methods'
        // non-active branch.
        if (!isEditMode) {
            presenter.fetchLiveData(entityId, sessionType)
        }
        if (isNewServicesEnabled) {
            presenter.fetchServiceSettings(paramList.stackType.toString())
        } else {
            // Defaults to -1 when the launcher put no such extra.
            val isAgora = intent.getIntExtra("PARAM_IS_AGORA", -1)
            presenter.fetchLiveSettings(isAgora)
        }
        whoCalledMe = intent.getStringExtra("PARAM_WHO_CALLED_ME") ?: ""

        // selectedDate starts at the current minute. The pickers and submitLiveClass depend on it
        // being non-null from here on.
        selectedDate = Calendar.getInstance().apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Submit stays disabled and the button grey until a non-empty title or an edit-mode
        // prefill enables it.
        canSubmit = false
        liveClassBinding.btnGoLive.setBackgroundColor(
            ContextCompat.getColor(
                this@AgoraLiveClassesActivity,
                R.color.grayE5
            )
        )
        // Every edit first greys the button and disables submit. It is enabled again only when the
        // change belongs to etTitle's own editable and the text is non-empty, so clearing the
        // title disables submit.
        liveClassBinding.etTitle.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                liveClassBinding.btnGoLive.setBackgroundColor(
                    ContextCompat.getColor(
                        this@AgoraLiveClassesActivity,
                        R.color.grayE5
                    )
                )
                canSubmit = false
                if (s === liveClassBinding.etTitle.editableText) {
                    if (s.toString().isNotEmpty()) {
                        liveClassBinding.btnGoLive.background =
                            ContextCompat.getDrawable(
                                this@AgoraLiveClassesActivity,
                                R.drawable.bg_button_click_color_primary
                            )
                        canSubmit = true
                    } else {
                        if (sessionType == AppConstants.EntityType.MULTIPLE_COURSE.value) {
                            if (s.toString().isNotEmpty()) {
                                liveClassBinding.btnGoLive.background =
                                    ContextCompat.getDrawable(
                                        this@AgoraLiveClassesActivity,
                                        R.drawable.bg_button_click_color_primary
                                    )
                                canSubmit = true
                            }
                        }
                    }
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The clear icon is visible while the title has at least one character.
                liveClassBinding.ivClearTitle.visibility = visibleOrGone(s?.length isGreaterThan 0)
            }
        })
        liveClassBinding.ivClearTitle.setOnClickListener {
            liveClassBinding.etTitle.setText("")
        }

        liveClassBinding.llStartDateSelector.setOnClickListener {
            showDatePicker()
        }

        // Multiple courses with the organization setting get an end-time picker and suggestions.
        // The end defaults to one hour after now with seconds zeroed; for example, opening at
        // 14:20:37 gives an end of 15:20.
        if (sessionType == AppConstants.EntityType.MULTIPLE_COURSE.value) {
            val settings = presenter.getOrganizationSettings()
            if (settings?.isMultipleLiveClassEnabled.isTrue()) {
                liveClassBinding.tvEndTime.visible()
                liveClassBinding.llEndTimeSelector.visible()
                liveClassBinding.tvSuggestedTime.visible()
                endCalendar.timeInMillis = Calendar.getInstance().time.time
                endCalendar.add(Calendar.HOUR_OF_DAY, 1)
                endCalendar.set(
                    Calendar.SECOND,
                    0
                )
                endTime = endCalendar.timeInMillis
                liveClassBinding.tvEndTimeValue.text =
                    DateUtils2.formatTime(endTime, DateUtils2.TIME_PATTERN)
                liveClassBinding.llEndTimeSelector.setOnClickListener {
                    hideKeyboard()
                    showEndTimeDialog()
                }
                // Asks for slot suggestions around the current scheduleTime, with
                // isLastFrequencySelected false; the answer arrives in onSuggestionReceived.
                liveClassBinding.tvSuggestedTime.setOnClickListener {
                    submitSchedule(scheduleTime, false)
                }
            }
        }

        selectedDate?.time?.time?.let {
            liveClassBinding.tvStartDateTime.text = DateUtils2.formatDateTime(it)
        }
        // The switch drives isScheduled and scheduleTime. Turning it on takes the time from
        // selectedDate; turning it off clears scheduleTime to null. The button text follows.
        liveClassBinding.switchSchedule.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                isScheduled = 1
                scheduleTime = selectedDate?.timeInMillis
                liveClassBinding.layoutScheduleDateTime.visibility = View.VISIBLE
                liveClassBinding.btnGoLive.text = getString(R.string.schedule)
            } else {
                isScheduled = 0
                scheduleTime = null
                liveClassBinding.layoutScheduleDateTime.visibility = View.GONE
                liveClassBinding.btnGoLive.text = getString(R.string.go_live_now)
            }
        }

        // Ignored until canSubmit is true. For multiple courses with the setting on, the form is
        // validated and only a conflict check is started; submission continues in showSessionInfo.
        // Every other class submits directly.
        liveClassBinding.btnGoLive.setOnClickListener {
            if (!canSubmit) return@setOnClickListener
            if (sessionType == AppConstants.EntityType.MULTIPLE_COURSE.value) {
                val settings = presenter.getOrganizationSettings()
                if (settings?.isMultipleLiveClassEnabled.isTrue()) {
                    // Prompts for a date only when isValidTime accepts scheduleTime and the value
                    // is still not positive.
                    if (isScheduled.isTrue() && isValidTime(scheduleTime)) {
                        if ((scheduleTime ?: 0) <= 0) {
                            showToastRes(R.string.select_date_time)
                            return@setOnClickListener
                        }
                    }
                    if (isScheduled.isTrue()) {
                        // The end must be strictly after the start; for example, a start and end
                        // both at 10:00 are rejected.
                        if (endTime <= (scheduleTime ?: 0)) {
                            showErrorSnackbar(
                                getString(R.string.end_time_less_than_start_time_error),
                                true
                            )
                            return@setOnClickListener
                        }
                    }
                    if (isScheduled.isTrue()) {
                        // Applies only when a positive span is known, and the difference is in
                        // millis. Example: with a span of 3,600,000, a start of 10:00 and end of
                        // 11:30 differ by 5,400,000, so the error is shown.
                        if (maxSessionSpan > 0 && (endTime - (scheduleTime ?: 0)) > maxSessionSpan) {
                            showErrorSnackbar(
                                getString(R.string.whoops_8_hour_limit_reached),
                                true
                            )
                            return@setOnClickListener
                        }
                    }
                    if (getSelectedCourseIds().isEmpty()) {
                        showToast(getString(R.string.no_course_selected))
                        return@setOnClickListener
                    }
                    // A scheduled class is checked for its chosen window. An immediate one is
                    // checked from now to now plus DateUtils2's default duration.
                    if (isScheduled.isTrue())
                        presenter.checkSessionConflicts(
                            scheduleTime ?: 0, getSelectedCourseIds(), endTime, sessionId,
                            isScheduled
                        )
                    else
                        presenter.checkSessionConflicts(
                            System.currentTimeMillis(),
                            getSelectedCourseIds(),
                            System.currentTimeMillis() + DateUtils2.getDefaultDuration(),
                            sessionId,
                            isScheduled
                        )
                    return@setOnClickListener
                }
            }
            submitLiveClass()
        }
        // Placed after the listeners so the response's bind method finds them attached.
        if (isEditMode) {
            if (isNewServicesEnabled)
                presenter.fetchSessionForService(paramList.entityType.toString(), paramList.sessionId, entityId)
            else presenter.fetchSession(sessionId)
        }
        // Only the value 0 checks the switch, which through its listener sets isScheduled to 1 and
        // copies selectedDate into scheduleTime.
        if (intent.hasExtra("PARAM_IS_SCHEDULED")) {
            if (intent.getIntExtra(
                    "PARAM_IS_SCHEDULED",
                    1
                ) == 0
            ) liveClassBinding.switchSchedule.isChecked = true
        }

        liveClassBinding.rbFolderYes.setOnClickListener {
            liveClassBinding.layoutFolderSelection.visibility = View.VISIBLE
        }
        liveClassBinding.rbFolderNo.setOnClickListener {
            liveClassBinding.layoutFolderSelection.visibility = View.GONE
        }

        // Sends the selected course ids and the current folder id. The answer is handled by
        // folderPickerLauncher.
        liveClassBinding.tvFolderName.setOnClickListener {
            val intent = Intent(this, GlobalFolderActivity::class.java)
            intent.putExtra("param_course_ids", getSelectedCourseIds())
            intent.putExtra("param_selected_parent_folder_id", parentFolderId)
            folderPickerLauncher.launch(intent)
        }
        liveClassBinding.ivGlobalFolderTooltip.setOnClickListener {
            TooltipHelper.createTooltip(
                this,
                getString(R.string.global_folder_tooltip_text)
            ).showAlignBottom(liveClassBinding.ivGlobalFolderTooltip)
        }
        liveClassBinding.ivAllowJoinInfo.setOnClickListener {
            TooltipHelper.createTooltip(
                this,
                String.format(getString(R.string.allow_join_popup_msg), maxDemoTime)
            ).showAlignBottom(it)
        }
    }

    /**
     * Final step before the presenter call. It copies selectedDate into scheduleTime, rejects a
     * past start for scheduled classes, logs analytics, then creates the session or, in edit mode,
     * asks to confirm a reschedule.
     */
    private fun submitLiveClass() {
        // The flag comes from switchAttendFromWeb and is sent as 1 or 0.
        val isAttendanceAfterClassEnabled = if (liveClassBinding.switchAttendFromWeb.isChecked) 1 else 0
        selectedDate?.let {
            // selectedDate exists after setupViews, so scheduleTime is replaced here even when the
            // switch is off; isScheduled is what reports the switch state.
            scheduleTime = it.timeInMillis
            if ((it.time.before(Calendar.getInstance().time)) && isScheduled == 1) {
                showErrorSnackbar(
                    getString(
                        R.string.class_time_should_be_after_current_time
                    ), true
                )
                return
            }
        }

        // Logging errors are caught and logged, so analytics can never stop the submit.
        if (presenter.shouldLogEvents()) {
            try {
                val firebaseParams = HashMap<String, Any>()
                firebaseParams["isscheduled"] = isScheduled
                firebaseParams["tutor_id"] = presenter.dataManager.getTutorId()

                if (sessionType == AppConstants.EntityType.BATCH.value) {
                    firebaseParams["batch_id"] = entityId
                    Analytics.logEvent("batch_details_go_live_now", firebaseParams, this)
                } else if (sessionType == AppConstants.EntityType.MULTIPLE_COURSE.value) {
                    firebaseParams["status"] = presenter.dataManager.getIsAssigneeEnabled().isTrue()
                    Analytics.logEvent("live_class_assigned", firebaseParams, this)
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }

        // Course ids are sent only for multiple-course classes; batches and single courses pass
        // null.
        val courseIds = if(sessionType == AppConstants.EntityType.MULTIPLE_COURSE.value){
            getSelectedCourseIds().toIntArray()
        } else null

        if (isNewServicesEnabled) {
            if (!isEditMode) {
                // A new session is always created with -1 as the session id.
                presenter.createSessionForService(entityId, sessionType,
                    liveClassBinding.etTitle.text.toString(), scheduleTime, isScheduled,
                    isAttendanceAfterClassEnabled, isEditMode, -1,
                    liveClassBinding.switchWhiteboardAccess.isChecked,
                    liveClassBinding.switchShowRecordingOnWeb.isChecked, paramList,
                    presenter.getSelectedAssignee(), parentFolderId, getShareEntityIdValue(),
                    endTime, courseIds)
            } else {
                showRescheduleDialog(courseIds, isAttendanceAfterClassEnabled)
            }
        } else {
            if (!isEditMode) {
                presenter.createLiveSession(
                    courseIds, entityId, sessionType,
                    liveClassBinding.etTitle.text.toString(), scheduleTime, isScheduled,
                    isAttendanceAfterClassEnabled, isEditMode, -1,
                    liveClassBinding.switchWhiteboardAccess.isChecked,
                    liveClassBinding.switchShowRecordingOnWeb.isChecked, presenter.getSelectedAssignee(),
                    parentFolderId, getShareEntityIdValue(), endTime, paramList.stackType.orEmpty()
                )
            } else {
                showRescheduleDialog(courseIds, isAttendanceAfterClassEnabled)
            }
        }
    }

    /**
     * Confirming sends the same create call with isEditMode true. The service path passes -1 and
     * identifies the session through paramList; the older path passes sessionId. Cancelling does
     * nothing.
     */
    private fun showRescheduleDialog(
        couseIds: IntArray?,
        isAttendanceAfterClassEnabled: Int
    ) {
        AlertDialog2(
            this,
            3,
            R.drawable.ic_publish_dialog,
            getString(R.string.reschedule_confirmation),
            getString(R.string.reschedule_confirmation_msg),
            getString(R.string.yes_reschedule),
            object : AlertDialog2.ConfirmDialogListener {
                override fun onConfirm(type: Int) {
                    if (isNewServicesEnabled) {
                        presenter.createSessionForService(entityId, sessionType,
                            liveClassBinding.etTitle.text.toString(), scheduleTime, isScheduled,
                            isAttendanceAfterClassEnabled, isEditMode, -1,
                            liveClassBinding.switchWhiteboardAccess.isChecked,
                            liveClassBinding.switchShowRecordingOnWeb.isChecked, paramList,
                            presenter.getSelectedAssignee(), parentFolderId,
                            getShareEntityIdValue(), endTime, couseIds)
                    } else {
                        presenter.createLiveSession(couseIds,
                            entityId,
                            sessionType,
                            liveClassBinding.etTitle.text.toString(),
                            scheduleTime,
                            isScheduled,
                            isAttendanceAfterClassEnabled,
                            isEditMode,
                            sessionId,
                            liveClassBinding.switchWhiteboardAccess.isChecked,
                            liveClassBinding.switchShowRecordingOnWeb.isChecked,
                            presenter.getSelectedAssignee(),
                            parentFolderId,
                            getShareEntityIdValue(),
                            endTime,
                            paramList.stackType.orEmpty()
                        )
                    }
                }

                override fun onCancel(type: Int) {
                }
            }
        ).show()
    }

    /**
     * A server-supplied title wins. Otherwise a PARAM_BATCH_NAME extra is followed by the current
     * date and time. If neither is present the title is left as is and the clear icon hidden.
     * Setting the text runs the title watcher, which enables submit.
     */
    private fun setTitleFromBatch(prefilledTitle: String?) {
        if (prefilledTitle != null) {
            liveClassBinding.ivClearTitle.visibility = View.VISIBLE
            liveClassBinding.etTitle.setText(prefilledTitle)
        } else if (intent.hasExtra("PARAM_BATCH_NAME")) {
            liveClassBinding.ivClearTitle.visibility = View.VISIBLE
            liveClassBinding.etTitle.setText(
                String.format(
                    "%s %s", intent.getStringExtra("PARAM_BATCH_NAME"),
                    String.format(
                        getString(R.string.comma_separated_full_date_time),
                        DateUtils2.formatTime(Date().time, DateUtils2.DATE_PATTERN),
                        DateUtils2.formatTime(Date().time, DateUtils2.TIME_PATTERN)
                    )
                )
            )
        } else liveClassBinding.ivClearTitle.visibility = View.INVISIBLE
    }

    /**
     * Binds ExistingData, whose times and flags are already numbers, so nothing is parsed. Unlike
     * the V3 binder, the folder, promotion, demo toggle and span below are applied for every
     * session type. The non-active branch always uses the older fetchLiveData call.
     */
    override fun onExistingSessionLoaded(response: ExistingData) {
        liveClassBinding.etTitle.setText(response.title)

        if (isEditMode && isSessionActive) {
            // Overwritten again when updateCourseNames sums the course subscribers below.
            studentCount = response.expectedStudents
            updateStudentCountText()
            isScheduled = 1
            scheduleTime = response.scheduleTime
            val date = Calendar.getInstance().time
            date.time = scheduleTime ?: 0
            selectedDate?.time = date
            selectedDate?.set(Calendar.SECOND, 0)
            selectedDate?.set(Calendar.MILLISECOND, 0)
            liveClassBinding.tvStartDateTime.text = DateUtils2.formatDateTime(date.time)
            sessionType = response.type
            if (sessionType == AppConstants.EntityType.MULTIPLE_COURSE.value) {
                val settings = presenter.getOrganizationSettings()
                if (settings?.isMultipleLiveClassEnabled.isTrue()) {
                    // An absent end becomes -1; endCalendar and the label change only for values
                    // above 1.
                    endTime = response.expectedEndTime ?: -1
                    if (endTime > 1) {
                        endCalendar.timeInMillis = endTime
                        liveClassBinding.tvEndTimeValue.text =
                            DateUtils2.formatTime(endTime, DateUtils2.TIME_PATTERN)
                    }
                }
            }

            response.courses?.withIndex()?.map { course ->
                val liveCourseModel = LiveCourseModel()
                liveCourseModel.name = course.value.name
                liveCourseModel.courseId = course.value.id
                liveCourseModel.subscribers = course.value.subscribers
                liveCourseModel.isSelected = 1
                courseList.add(liveCourseModel)
                if (course.index == 0 && getCourseName().isNullOrEmpty()) {
                    showPromotedCourse(course.value.name)
                }
            }

            // Rebuilds the label and total from courseList without a toast.
            updateCourseNames(courseList, false)

            liveClassBinding.btnGoLive.text = getString(R.string.update_schedule)
            liveClassBinding.btnGoLive.background = ContextCompat.getDrawable(
                this@AgoraLiveClassesActivity,
                R.drawable.bg_button_click_color_primary
            )
            // Only a flag value of exactly 1 checks these switches.
            liveClassBinding.switchAttendFromWeb.isChecked = response.isWeb == 1
            liveClassBinding.switchShowRecordingOnWeb.isChecked = response.showVideoOnWeb == 1
            canSubmit = true
        } else {
            liveClassBinding.switchSchedule.isChecked = response.isSchedule == 1
            if (liveClassBinding.switchSchedule.isChecked) {
                scheduleTime = response.scheduleTime
                val date = Calendar.getInstance().time
                date.time = scheduleTime ?: 0
                selectedDate?.time = date
                selectedDate?.set(Calendar.SECOND, 0)
                selectedDate?.set(Calendar.MILLISECOND, 0)
                liveClassBinding.tvStartDateTime.text = DateUtils2.formatDateTime(date.time)
            }
            liveClassBinding.switchAttendFromWeb.isChecked =
                response.isWeb == 1

            liveClassBinding.switchShowRecordingOnWeb.isChecked = response.showVideoOnWeb == 1
            entityId = response.entityId
            sessionType = response.type
            presenter.fetchLiveData(entityId, sessionType)
        }

        applyAssignees(
            defaultAssignee = response.defaultAssignee, currentUser = response.currentUser
        )

        liveClassBinding.layoutGlobalFolder.visibility =
            visibleOrGone(response.isglobalFolderEnabled.isTrue())
        // A saved folder selects "yes" and, through performClick, opens the folder section.
        response.parentFolderDetails?.let { parentFolderDetails ->
            parentFolderId = parentFolderDetails.folderId
            liveClassBinding.tvFolderName.text = parentFolderDetails.folderName
            liveClassBinding.tvFolderName.setTextColor(ContextCompat.getColor(this, R.color.DE000000))
            liveClassBinding.rbFolderYes.isChecked = true
            liveClassBinding.rbFolderYes.performClick()
        }
        response.promotedCourseId?.let {
            promotedCourseId = it.toInt()
            liveClassBinding.switchShareLiveClass.isChecked = (promotedCourseId > 0)
            updatePromoVisibility(response.isLiveClassShareEnabled.isTrue())
        }
        response.maxDemoTime?.let {
            maxDemoTime = it
        }
        response.demoToggleTag?.let {
            liveClassBinding.layoutDemoToggle.visibility = visibleOrGone(it.toInt().isTrue())
        }
        // Replaces the span; -1 when absent turns the span check off.
        maxSessionSpan = response.maxSessionSpan ?: -1
    }

    /**
     * Has an effect only for multiple courses. It stores currentUser, makes the default assignee
     * the presenter's selection and shows the assignee row when that feature is on. Because it
     * runs after every session or live-data response, the duplicate reset below is applied again
     * each time.
     */
    private fun applyAssignees(
        defaultAssignee: AssigneeData?,
        currentUser: AssigneeData?
    ) {
        if (sessionType != AppConstants.EntityType.MULTIPLE_COURSE.value) return
        this.currentUser = currentUser
        presenter.setSelectedAssignee(defaultAssignee)
        val showAssigneeLayout = presenter.dataManager.getIsAssigneeEnabled().isTrue()
        if (showAssigneeLayout) {
            liveClassBinding.tvAssigneeLabel.visibility = View.VISIBLE
            liveClassBinding.llAssignee.visibility = View.VISIBLE
            showCurrentAssignee()
        }
        // A duplicate becomes a new class: edit mode is dropped and sessionId set to -1. Submit
        // then creates a session instead of rescheduling, and the cancel link and menu delete item
        // stay hidden.
        if (intent.getBooleanExtra("PARAM_IS_DUPLICATE", false)) {
            isEditMode = false
            isSessionActive = false
            sessionId = -1
            liveClassBinding.tvCancelClass.visibility = View.GONE
            liveClassBinding.btnGoLive.text = getString(R.string.schedule)
        }
    }

    /**
     * Shows an information dialog only; both buttons just dismiss it.
     */
    override fun onForceEnded() {
        ConfirmDialog.newInstance(
            "",
            getString(R.string.got_it), null,
            getString(R.string.force_end_class_success_msg)
        ).apply {
            setListener(object : ConfirmDialogListener {
                override fun onPositiveClick() {
                    dismiss()
                }

                override fun onNegativeClick() {
                    dismiss()
                }
            })
        }.show(supportFragmentManager, getString(R.string.exit))
    }

    /**
     * RESULT_OK is set only for an active session being edited, before the event is posted and the
     * screen closes.
     */
    override fun onLiveClassDeleted() {
        if (isSessionActive) setResult(RESULT_OK)
        showToast(getString(R.string.live_class_is_deleted))
        (application as ValmeraApplication).getEventBus().post(AnalyticsEvent())
        finish()
    }

    /**
     * Clears focus from the title before the base class hides the keyboard.
     */
    override fun hideKeyboard() {
        liveClassBinding.etTitle.clearFocus()
        super.hideKeyboard()
    }

    /**
     * Called last in onCreate, so the flags are already set. The duplicate extra wins over edit
     * mode when choosing the title. Toolbar navigation goes through the exit confirmation in
     * onBackPressed.
     */
    private fun setupToolbar() {
        liveClassBinding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(liveClassBinding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(
            when {
                intent.getBooleanExtra("PARAM_IS_DUPLICATE", false) -> getString(R.string.duplicate_live_class)
                isEditMode && isSessionActive -> getString(R.string.edit_live_class)
                else -> getString(R.string.go_live)
            }
        )
        liveClassBinding.toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Confirming deletes through paramList on the service path or by sessionId otherwise. The
     * result arrives in onLiveClassDeleted.
     */
    private fun showCancelDialog() {
        AlertDialog2(
            this,
            3,
            R.drawable.ic_delete_dialog,
            getString(R.string.remove_confirmation),
            getString(R.string.cancel_this_live_session_msg),
            getString(R.string.yes_remove),
            object : AlertDialog2.ConfirmDialogListener {
                override fun onConfirm(type: Int) {
                    if (isNewServicesEnabled)
                        presenter.deleteSessionForService(paramList)
                    else presenter.deleteSession(sessionId)
                }

                override fun onCancel(type: Int) {
                }
            }
        ).show()
    }

    /**
     * An intent course name is used only when it is non-empty; otherwise paramList.entityName is
     * returned.
     */
    private fun getCourseName(): String? {
        return if (intent.getStringExtra("PARAM_COURSE_NAME").isNotNullOrEmptyGlobal())
            intent.getStringExtra("PARAM_COURSE_NAME") else paramList.entityName
    }

    /**
     * Returns 0 when sharing is off. When it is on, returns the promoted course if one is set, or
     * else the current entity. Example: switch on, promotedCourseId -1 and entityId 57 give 57.
     */
    private fun getShareEntityIdValue() = if (liveClassBinding.switchShareLiveClass.isChecked) {
        if (promotedCourseId > 0) promotedCourseId else entityId
    } else 0

    /**
     * Registered as a property initializer, so it exists before the activity starts, which
     * registerForActivityResult requires. Only RESULT_OK updates the folder. A missing id becomes
     * 0, and the text color marks that a folder was chosen.
     */
    private val folderPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val selectedFolderId = result.data?.getIntExtra("param_parent_folder_id", 0)
            val selectedFolderName = result.data?.getStringExtra("param_parent_folder_name")
            liveClassBinding.tvFolderName.text = selectedFolderName
            parentFolderId = selectedFolderId
            liveClassBinding.tvFolderName.setTextColor(ContextCompat.getColor(this, R.color.DE000000))
        }
    }

    /**
     * Asks for suggestions after the time DateUtils2 derives from scheduleTime, marking the last
     * frequency as selected.
     */
    override fun onSuggestedTimeSelected() {
        submitSchedule(DateUtils2.getSuggestedTime(scheduleTime), true)
    }

    /**
     * Validates before requesting suggestions. It needs at least one selected course, and a null
     * time is sent as 0.
     */
    private fun submitSchedule(timeInMills: Long?, isLastFrequencySelected: Boolean) {
        if (isValidTime(timeInMills) && (timeInMills ?: 0) <= 0) {
            showToastRes(R.string.select_date_time)
            return
        }
        if (getSelectedCourseIds().isEmpty()) {
            showToastRes(R.string.err_msg_empty)
            return
        }
        presenter.fetchSlotSuggestions(timeInMills ?: 0, getSelectedCourseIds(), isLastFrequencySelected)
    }

    /**
     * Receives the result of the conflict check started by btnGoLive. With no conflicting sessions
     * it submits at once. Otherwise the dialog lists them, and its onConfirm continues the submit.
     */
    override fun showSessionInfo(sessionDataModel: SessionDataModel) {
        if (sessionDataModel.sessionList.isNullOrEmpty()) {
            submitLiveClass()
        } else {
            val dialog = SessionInfoDialog.newInstance(sessionDataModel)
            dialog.show(supportFragmentManager, SessionInfoDialog.TAG)
            dialog.setCallback(this)
        }
    }

    /**
     * Flips layoutMoreDetails between GONE and VISIBLE and sets the arrow to match the new state.
     */
    private fun toggleDetails() {
        // Toggle the visibility of the container layout
        liveClassBinding.layoutMoreDetails.visibility =
            if (liveClassBinding.layoutMoreDetails.visibility == View.GONE) View.VISIBLE else View.GONE

        // Change the icon based on the visibility state
        if (liveClassBinding.layoutMoreDetails.visibility == View.GONE) {
            liveClassBinding.ivMoreDetailsArrow.setImageResource(R.drawable.ic_keyboard_arrow_down_24dp)
        } else {
            liveClassBinding.ivMoreDetailsArrow.setImageResource(R.drawable.ic_arrow_up)
        }
    }

    /**
     * Returns a new list each call, in courseList order. It holds only courses with isSelected ==
     * 1 and a non-null id, and can be empty.
     */
    private fun getSelectedCourseIds(): ArrayList<Int> {
        val selectedCourseIds = ArrayList<Int>()

        for (course in courseList) {
            if (course.isSelected == 1) { // Check if the course is selected
                course.courseId?.let { selectedCourseIds.add(it) }
            }
        }
        return selectedCourseIds
    }

    /**
     * "course" and "multiple courses" both map to 4. Null or any other string gives -1, which
     * turns off all multiple-course handling.
     */
    private fun mapEntityType(type: String?): Int = when (type) {
        "batch" -> 3
        "course" -> 4
        "multiple courses" -> 4
        else -> -1
    }

    /**
     * Opens the preview for the session just created, passing the stored whoCalledMe, then
     * finishes.
     */
    private fun openSessionPreview(response: CreateLiveSessionResponseModel) {
        val fromBatch = presenter.getLoggedInUser().type == 3
        val sessionId = response.data?.sessionId.toString()
        startActivity(
            SessionPreviewActivity.Launcher.createIntent(
                this@AgoraLiveClassesActivity, fromBatch, sessionId,
                false, "0", whoCalledMe, null, presenter.getUserId(),
                response.data?.title, sessionType, isNewServicesEnabled
            )
        )
        finish()
    }

    /**
     * Request 9098 comes from the recharge snackbar and fetches live data again through the older
     * call. Request 101 comes from the course picker and replaces courseList with the returned
     * list, showing the added-course toast. When assignees are enabled and a currentUser is known,
     * the selection is reset to that user and a tooltip is shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 9098 && resultCode == RESULT_OK) {
            presenter.fetchLiveData(entityId, sessionType)
        } else if (requestCode == 101 && resultCode == RESULT_OK && data != null) {
            val selectedCourseList =
                data.getParcelableArrayListExtra<LiveCourseModel>("PARAM_COURSE_LIST")
            if (selectedCourseList != null) {
                courseList.clear()
                courseList.addAll(selectedCourseList)
                updateCourseNames(selectedCourseList, true)
                if (presenter.dataManager.getIsAssigneeEnabled().isTrue() && currentUser != null) {
                    presenter.setSelectedAssignee(currentUser)
                    showCurrentAssignee()
                    showAssigneeTooltip()
                }
            }
        }
    }

    /**
     * Back never closes the screen directly. It asks for confirmation and finishes only on the
     * positive button. The toolbar arrow and the home menu item also lead here.
     */
    override fun onBackPressed() {
        val cancelDialog = ConfirmDialog.newInstance(
            getString(R.string.cancel),
            getString(R.string.exit),
            getString(R.string.are_you_sure_want_to_exit_msg),
            null
        )
        cancelDialog.setListener(object : ConfirmDialogListener {
            override fun onPositiveClick() {
                cancelDialog.dismiss()
                finish()
            }

            override fun onNegativeClick() {
                cancelDialog.dismiss()
            }

        })
        cancelDialog.show(supportFragmentManager, getString(R.string.exit))
    }

    /**
     * The binding must exist before anything touches views, and isNewServicesEnabled must be read
     * before setupViews chooses its fetches. Exactly one branch of the when runs, chosen in the
     * order written.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        liveClassBinding = ActivityLiveClassBinding.inflate(layoutInflater)
        setContentView(liveClassBinding.root)
        isNewServicesEnabled = intent.getBooleanExtra("PARAM_IS_NEW_SERVICES_ENABLED", false)
        initDependencies()

        when {
            // New class for an entity. Both extras must be non-empty digit strings because they
            // are parsed with toInt.
            intent.getStringExtra("PARAM_ENTITY_ID").isNotNullOrEmptyGlobal()
                    && intent.getStringExtra("PARAM_TYPE").isNotNullOrEmptyGlobal() -> {
                entityId = intent.getStringExtra("PARAM_ENTITY_ID")!!.toInt()
                sessionType = intent.getStringExtra("PARAM_TYPE")!!.toInt()
                isEditMode = false
                setupViews()
                if (sessionType == AppConstants.EntityType.MULTIPLE_COURSE.value) {
                    liveClassBinding.tvCourseNames.text = getCourseName()
                    // A new multiple-course class starts with its own course selected, so
                    // getSelectedCourseIds is not empty. Its subscriber count is whatever
                    // studentCount holds at this moment.
                    if (courseList.isEmpty()) {
                        val model = LiveCourseModel()
                        model.courseId = entityId
                        model.name = getCourseName()
                        model.isSelected = 1
                        model.subscribers = studentCount
                        courseList.add(model)
                    }
                    showLiveControls()
                }
            }

            // Existing multiple-course session opened by createLiveClassIntent for an active edit.
            // PARAM_ENTITY_ID is read here as an Int extra, giving -1 when absent.
            !TextUtils.isEmpty(intent.getStringExtra("PARAM_SESSION_ID")) && intent.hasExtra("PARAM_TYPE") &&
                    intent.getStringExtra("PARAM_TYPE") == AppConstants.EntityType.MULTIPLE_COURSE.value.toString() -> {
                sessionType = AppConstants.EntityType.MULTIPLE_COURSE.value
                sessionId = intent.getStringExtra("PARAM_SESSION_ID")!!.toInt()
                entityId = intent.getIntExtra("PARAM_ENTITY_ID", -1)
                isEditMode = true
                isSessionActive = true
                setupViews()
                showLiveControls()
                liveClassBinding.tvCancelClass.visibility = View.VISIBLE
                liveClassBinding.llStartDateSelector.visibility = View.VISIBLE
                liveClassBinding.layoutScheduleDateTime.visibility = View.VISIBLE
                liveClassBinding.layoutDuplicate.visibility = visibleOrGone(
                    intent.getBooleanExtra(
                        "PARAM_IS_DUPLICATE",
                        false
                    )
                )
                // A duplicate starts with the schedule switch on, so its start time comes from
                // selectedDate.
                if (intent.getBooleanExtra("PARAM_IS_DUPLICATE", false)) {
                    liveClassBinding.switchSchedule.isChecked = true
                }
                liveClassBinding.tvCancelClass.setOnClickListener {
                    showCancelDialog()
                }
                liveClassBinding.llStartDateSelector.setOnClickListener {
                    showDatePicker()
                }
            }

            // Existing session by id, with an optional PARAM_LIST. For multiple courses whose
            // organization has mmServiceEnabledOnCourses, paramList receives the session id and
            // the entity is the first entry of entityIds. Without that setting, isSessionActive
            // stays false, so the options menu offers delete instead of the active-edit controls.
            !TextUtils.isEmpty(intent.getStringExtra("PARAM_SESSION_ID")) -> {
                sessionId = intent.getStringExtra("PARAM_SESSION_ID")!!.toInt()
                paramListStr = intent.getStringExtra("PARAM_LIST").toString()
                if (paramListStr.isNotNullOrEmptyGlobal()) {
                    paramList = Gson().fromJson(paramListStr, ParamList::class.java)
                }
                sessionType = mapEntityType(paramList.entityType)
                if (sessionType == AppConstants.EntityType.MULTIPLE_COURSE.value) {
                    val settings = presenter.getOrganizationDetails()
                    if (settings?.mmServiceEnabledOnCourses.isTrue()) {
                        paramList.sessionId = sessionId
                        entityId =
                            paramList.entityIds?.get(0)?.toInt() ?: -1
                    }
                }
                isEditMode = true
                setupViews()
                if (sessionType == AppConstants.EntityType.MULTIPLE_COURSE.value) {
                    val settings = presenter.getOrganizationDetails()
                    if (settings?.mmServiceEnabledOnCourses.isTrue()) {
                        isSessionActive = true
                        showLiveControls()
                        liveClassBinding.tvCancelClass.visibility = View.VISIBLE
                        liveClassBinding.llStartDateSelector.visibility = View.VISIBLE
                        liveClassBinding.layoutScheduleDateTime.visibility = View.VISIBLE
                        liveClassBinding.layoutDuplicate.visibility = visibleOrGone(
                            intent.getBooleanExtra(
                                "PARAM_IS_DUPLICATE",
                                false
                            )
                        )
                        if (intent.getBooleanExtra("PARAM_IS_DUPLICATE", false)) {
                            liveClassBinding.switchSchedule.isChecked = true
                        }
                        liveClassBinding.tvCancelClass.setOnClickListener {
                            showCancelDialog()
                        }
                        liveClassBinding.llStartDateSelector.setOnClickListener {
                            showDatePicker()
                        }
                    }
                }
            }

            // New class described only by the PARAM_LIST JSON. The first entityIds entry becomes
            // entityId, and with mmServiceEnabledOnCourses the schedule switch follows
            // paramList.isScheduled.
            !TextUtils.isEmpty(intent.getStringExtra("PARAM_LIST")) &&
                    TextUtils.isEmpty(intent.getStringExtra("PARAM_SESSION_ID")) -> {
                paramListStr = intent.getStringExtra("PARAM_LIST").toString()
                paramList = Gson().fromJson(paramListStr, ParamList::class.java)
                sessionId = paramList.sessionId ?: -1
                entityId = paramList.entityIds?.get(0)?.toInt() ?: -1
                sessionType = mapEntityType(paramList.entityType)

                isEditMode = false
                setupViews()
                if (sessionType == AppConstants.EntityType.MULTIPLE_COURSE.value) {
                    liveClassBinding.tvCourseNames.text = getCourseName()
                    if (courseList.isEmpty()) {
                        val model = LiveCourseModel()
                        model.courseId = entityId
                        model.name = getCourseName()
                        model.isSelected = 1
                        model.subscribers = studentCount
                        courseList.add(model)
                    }
                    showLiveControls()
                }

                val settings = presenter.getOrganizationDetails()
                if (settings?.mmServiceEnabledOnCourses.isTrue()) {
                    liveClassBinding.switchSchedule.isChecked = paramList.isScheduled.isTrue()
                }
            }

            else -> showToast(getString(R.string.error_loading))
        }

        // Sends the current course list with request code 101; onActivityResult replaces
        // courseList with the picker's answer.
        liveClassBinding.llAddCourses.setOnClickListener {
            startActivityForResult(
                Intent(this@AgoraLiveClassesActivity, CourseListLiveActivity::class.java)
                    .putExtra("PARAM_ENTITY_ID", entityId)
                    .putParcelableArrayListExtra("PARAM_COURSE_LIST", courseList),
                101
            )
        }

        liveClassBinding.llMoreDetails.setOnClickListener {
            toggleDetails()
        }

        // Starts the first page of assignees for the selected courses; later pages come from the
        // sheet's scroll listener.
        liveClassBinding.llAssignee.setOnClickListener {
            presenter.fetchAssignees(getSelectedCourseIds())
        }

        // Runs on every branch, including the error one; with no course name it changes nothing.
        showPromotedCourse(getCourseName())

        setupToolbar()
    }

    /**
     * The delete item is shown only when editing a session that is not active; active sessions use
     * the tvCancelClass link instead.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        if (isEditMode && !isSessionActive) {
            menuInflater.inflate(R.menu.menu_single_option, menu)
            menu.findItem(R.id.option_1).setIcon(R.drawable.ic_chat_delete_new_white)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == android.R.id.home -> {
                onBackPressed()
                true
            }

            item.itemId == R.id.option_1 -> {
                showCancelDialog()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shown under the assignee row after the course list changes and dismissed after 4000 ms. The
     * lifecycle owner ties the balloon to this activity.
     */
    private fun showAssigneeTooltip() {
        val balloon = Balloon.Builder(this).apply {
            setWidthRatio(1.0F)
            setCornerRadius(8F)
            setText(getString(R.string.live_assignee_tooltip_text))
            setTextSize(14f)
            setPaddingVertical(12)
            setPaddingHorizontal(16)
            setMarginHorizontal(32)
            setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
            setIsVisibleArrow(true)
            setTextGravity(Gravity.START)
            setArrowOrientation(ArrowOrientation.TOP)
            setBackgroundColorResource(R.color.gray_deep_dark)
            setTextColorResource(R.color.white)
            setBalloonAnimation(BalloonAnimation.FADE)
            setLifecycleOwner(this@AgoraLiveClassesActivity)
        }.build()
        balloon.showAlignBottom(liveClassBinding.llAssignee)
        balloon.dismissWithDelay(4000L)
    }

    /**
     * Reveals the multiple-course option layouts and the student count, filled with the
     * studentCount held at this moment.
     */
    private fun showLiveControls() {
        liveClassBinding.layoutLiveOptions.visibility = View.VISIBLE
        liveClassBinding.layoutLiveOptionsToggle.visibility = View.VISIBLE
        liveClassBinding.layoutStudentCount.visibility = View.VISIBLE
        liveClassBinding.tvGoLiveWithStudents.text = String.format(
            getString(R.string.go_live_with_n_students),
            studentCount.toString()
        )
    }
}
