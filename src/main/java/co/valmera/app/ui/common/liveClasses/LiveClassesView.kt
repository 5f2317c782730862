package co.valmera.app.ui.common.liveClasses

import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.liveClasses.AssigneeData
import mvp.BasePresenter2
import mvp.MvpPresenter

/**
 * Screen contract that the live-classes presenter drives: session loading, class start and
 * scheduling, and assignee selection.
 */
interface LiveClassesView<V : MvpPresenter> : mvp.BasePresenter2<V> {

    fun loadSessions(sessionId: Long, sessionPosList: List<Int>, isFromNxtPage: Boolean)
    fun updateAttendance(i: Int, attendanceCount: Int)
    fun showError(message: String)
    fun isSessionActive(): Boolean
    /**
     * Carries every class setting in a single call; batchIdList lists the target batches.
     */
    fun startLiveClass(sessionType: Int, status: Int, requestId: String, timeToStart: Long?, endTime: Int, maxParticipants: Int, recording: Boolean, intervalType: Int, interval: Boolean, generateAttendance: Boolean, entityObject: ParamList?, assigneeData: AssigneeData?, requestHour: Int?, requestMins: Int?, preferenceId: Long?, batchIdList: IntArray)
    fun refreshList()
    fun openRecording(classId: Long, batchIds: List<Int>, entityId: Long, batchId: Int?, entityType: Int)
    fun openClassDetailsById(classId: String, batchId: Int?, entityId: Int?)
    fun openClassDetails(classId: String, batchId: Int?, entityId: Int?)
    /**
     * Reloads the list by default; pass false to fetch without refreshing.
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
    fun scheduleLiveClass(batchIdList: IntArray, sessionType: Int, status: Int, requestId: String, timeToStart: Long?, endTime: Int, maxParticipants: Int, recording: Boolean, intervalType: Int, interval: Boolean, generateAttendance: Boolean, assigneeData: AssigneeData?, requestHour: Int?, requestMins: Int?, preferenceId: Long?, timezone: String?)
}
