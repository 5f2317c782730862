/*
 * Declares the operations the live-class screens call on their presenter and extends
 * BasePresenter2 for the given ScreenView type. The first group covers listing sessions, starting
 * and scheduling classes, choosing an assignee, and opening recordings or class details. The
 * second group covers settings, fetching, creating and deleting sessions, conflict and slot
 * checks, and paged assignee loading. Many actions come in pairs, where the ForService variant
 * takes an entity type string or a ParamList in place of plain ids.
 */
package co.valmera.app.ui.common.liveClasses

import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.liveClasses.AssigneeData
import mvp.BasePresenter2
import mvp.ScreenView

interface LiveClassesView<V : ScreenView> : mvp.BasePresenter2<V> {

    fun loadSessions(sessionId: Long, sessionPosList: List<Int>, isFromNxtPage: Boolean)
    fun updateAttendance(i: Int, attendanceCount: Int)
    fun showError(message: String)
    fun isSessionActive(): Boolean
    /**
     * Takes the whole class setup in one call; timeToStart, requestHour, requestMins and
     * preferenceId may be null, and the target batches arrive as batchIdList.
     */
    fun startLiveClass(sessionType: Int, status: Int, requestId: String, timeToStart: Long?, endTime: Int, maxParticipants: Int, recording: Boolean, intervalType: Int, interval: Boolean, generateAttendance: Boolean, entityObject: ParamList?, assigneeData: AssigneeData?, requestHour: Int?, requestMins: Int?, preferenceId: Long?, batchIdList: IntArray)
    fun refreshList()
    fun openRecording(classId: Long, batchIds: List<Int>, entityId: Long, batchId: Int?, entityType: Int)
    fun openClassDetailsById(classId: String, batchId: Int?, entityId: Int?)
    fun openClassDetails(classId: String, batchId: Int?, entityId: Int?)
    /**
     * refreshList defaults to true, so callers that omit it ask for a refreshed list.
     */
    fun getAssigneeList(batchIds: ArrayList<Int>, refreshList: Boolean = true)
    fun setSelectedAssignee(assigneeData: AssigneeData?)
    fun getSelectedAssignee(): AssigneeData?
    fun getSelectedCount(): Int
    fun onSessionStatusChanged(position: Int)
    fun showMessage(resId: Int)
    fun onClassDeleted(position: Int)
    fun setParamList(paramList: ParamList?)
    fun isAssigneeSelectionAllowed(): Boolean
    /**
     * Same setup as startLiveClass, but with the batch ids first, an optional timezone and no
     * ParamList.
     */
    fun scheduleLiveClass(batchIdList: IntArray, sessionType: Int, status: Int, requestId: String, timeToStart: Long?, endTime: Int, maxParticipants: Int, recording: Boolean, intervalType: Int, interval: Boolean, generateAttendance: Boolean, assigneeData: AssigneeData?, requestHour: Int?, requestMins: Int?, preferenceId: Long?, timezone: String?)

    // ---- live classes: what the live-class screen asks ----
    val dataManager: data.DataManager
    fun getOrganizationSettings(): co.valmera.app.data.model.splash.OrgSettingsResponse.OrgSettings?
    fun getOrganizationDetails(): co.valmera.app.data.model.login_signup_otp.OrganizationDetails?
    fun getLoggedInUser(): co.valmera.app.data.model.base.UserBaseModel
    fun getUserId(): Int
    fun shouldLogEvents(): Boolean
    /**
     * isAgora is an Int flag, while fetchServiceSettings selects by a stackType string.
     */
    fun fetchLiveSettings(isAgora: Int)
    fun fetchServiceSettings(stackType: String)
    fun fetchLiveData(entityId: Int, sessionType: Int)
    fun fetchLiveDataForService(entityType: String, sessionId: Int?, entityId: Int)
    fun fetchSession(sessionId: Int)
    fun fetchSessionForService(entityType: String, sessionId: Int?, entityId: Int)
    /**
     * scheduleTime may be null; isScheduled and isAttendanceAfterClass are passed as Int, and
     * isEditMode together with sessionId covers editing an existing session.
     */
    fun createLiveSession(courseIds: IntArray?, entityId: Int, sessionType: Int, title: String, scheduleTime: Long?, isScheduled: Int, isAttendanceAfterClass: Int, isEditMode: Boolean, sessionId: Int, whiteboardAccess: Boolean, showRecordingOnWeb: Boolean, assignee: AssigneeData?, parentFolderId: Int?, shareEntityId: Int, endTime: Long, stackType: String)
    fun createSessionForService(entityId: Int, sessionType: Int, title: String, scheduleTime: Long?, isScheduled: Int, isAttendanceAfterClass: Int, isEditMode: Boolean, sessionId: Int, whiteboardAccess: Boolean, showRecordingOnWeb: Boolean, paramList: ParamList, assignee: AssigneeData?, parentFolderId: Int?, shareEntityId: Int, endTime: Long, courseIds: IntArray?)
    fun deleteSession(sessionId: Int)
    fun deleteSessionForService(paramList: ParamList)
    fun onSessionErrorAcknowledged()
    fun checkSessionConflicts(startTime: Long, courseIds: ArrayList<Int>, endTime: Long, sessionId: Int, isScheduled: Int)
    fun fetchSlotSuggestions(time: Long, courseIds: ArrayList<Int>, isLastFrequencySelected: Boolean)
    /**
     * isFirstPage defaults to true; together with isLoading and hasMoreItems this supports loading
     * assignees one page at a time.
     */
    fun fetchAssignees(courseIds: ArrayList<Int>, isFirstPage: Boolean = true)
    fun isLoading(): Boolean
    fun hasMoreItems(): Boolean
}
