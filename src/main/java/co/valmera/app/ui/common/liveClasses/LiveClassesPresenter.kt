/*
 * Turns each screen request into a server call through call(). call() shows progress and runs the
 * request on the io scheduler. On the UI scheduler it then either hands the answer to a callback
 * or routes the error through onFailure. Create and update share one JSON body from sessionBody,
 * and the batch path and the service path each add their own session and stack fields. Live
 * settings are written into the data manager, where isAssigneeSelectionAllowed later reads them.
 * The rest of LiveClassesView is mapped onto these calls, keeping one chosen assignee, the param
 * list and a 1-based page cursor for assignees.
 */
package co.valmera.app.ui.common.liveClasses

import co.valmera.app.data.model.antmedia.CreateSessionErrorModel
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.liveClasses.AssigneeData
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import contract.LiveClassContract
import data.DataManager
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * Makes, changes and cancels a live class on the server for the live-class screen, and loads what
 * the screen starts from: the live settings, the batch's or courses' data, a session to edit, the
 * clashing sessions, suggested times and the tutors a class can be assigned to.
 */
class LiveClassesPresenter(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<LiveClassContract>(dataManager, schedulerProvider, compositeDisposable), LiveClassesView<LiveClassContract> {

    /**
     * At most one assignee is held, which is why getSelectedCount only returns 0 or 1.
     */
    private var selectedAssignee: AssigneeData? = null
    /**
     * Set by setParamList. Its sessionId decides isSessionActive and what refreshList reloads.
     */
    private var paramList: ParamList? = null
    private var loading = false
    /**
     * Counts the pages already received; each request asks for this number plus one.
     */
    private var assigneePage = 0
    private var moreAssignees = false

    private fun token() = dataManager.getAccessToken()

    /** Runs the call with the progress shown; the answer goes to the screen while it is attached. */
    private fun <T : Any> call(request: Observable<T>, onAnswer: (T) -> Unit) {
        mvpView?.showProgressDialog()
        compositeDisposable.add(
            request.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ answer ->
                    mvpView?.dismissProgressDialog()
                    // The callback is skipped when the view detached while the call was out, so no
                    // callback runs against a missing view.
                    if (mvpView != null) onAnswer(answer)
                }, { error ->
                    loading = false
                    // loading was cleared just above, so a failed assignee page does not leave
                    // isLoading true. The dialog closes on both outcomes.
                    mvpView?.dismissProgressDialog()
                    onFailure(RetrofitException.from(error))
                })
        )
    }

    /** A refusal the server explains with a prompt (heading and text) opens it; anything else is shown as an error. */
    private fun onFailure(e: RetrofitException) {
        // Parses the error body as a prompt. No body, or a body that parses without both fields,
        // falls through to the plain message.
        val prompt = e.getErrorBody()?.let { Gson().fromJson(it.toString(), CreateSessionErrorModel::class.java) }
        if (prompt?.headingText != null && prompt.alertString != null) mvpView?.onCreateSessionError(prompt)
        else mvpView?.onError(e.getErrorMessage())
    }

    /**
     * Null when the data manager holds no settings response.
     */
    override fun getOrganizationSettings() = dataManager.getOrgSettingsResponse()?.data

    override fun getLoggedInUser() = getCurrentUser()

    override fun getUserId() = dataManager.getUserId()

    override fun shouldLogEvents() = dataManager.isAnalyticsEnabled()

    /**
     * This and fetchServiceSettings make the same settings call, one keyed by isAgora and one by
     * stack type, with the other passed as null.
     */
    override fun fetchLiveSettings(isAgora: Int) = fetchSettings(isAgora, null)

    override fun fetchServiceSettings(stackType: String) = fetchSettings(null, stackType)

    /** Keeps the live settings in the session, where the screen reads them. */
    private fun fetchSettings(isAgora: Int?, stackType: String?) {
        // whiteboardAccess and isAssigneeEnabled are stored even when null.
        // isAssigneeSelectionAllowed later compares the stored flag with 1.
        call(dataManager.fetchLiveSettings(token(), isAgora, stackType)) { response ->
            dataManager.setWhiteboardAccess(response.data?.whiteboardAccess)
            dataManager.setIsAssigneeEnabled(response.data?.isAssigneeEnabled)
        }
    }

    override fun fetchLiveData(entityId: Int, sessionType: Int) {
        call(dataManager.fetchLiveData(token(), entityId, sessionType, null, null)) { mvpView?.onLiveDataLoaded(it) }
    }

    override fun fetchLiveDataForService(entityType: String, sessionId: Int?, entityId: Int) {
        // The service path sends -1 as the session type and adds the entity type and session id.
        call(dataManager.fetchLiveData(token(), entityId, -1, entityType, sessionId)) { mvpView?.onLiveDataLoaded(it) }
    }

    override fun fetchSession(sessionId: Int) {
        // An answer without data is dropped without telling the view.
        call(dataManager.fetchLiveSession(token(), sessionId)) { response -> response.data?.let { mvpView?.onSessionResponse(it) } }
    }

    override fun fetchSessionForService(entityType: String, sessionId: Int?, entityId: Int) {
        // A missing session id is sent as -1.
        call(dataManager.fetchLiveSessionForService(token(), sessionId ?: -1, entityType, entityId)) { response ->
            response.data?.let { mvpView?.onSessionResponse(it) }
        }
    }

    /** The class as the server takes it, for a create or an update. */
    private fun sessionBody(courseIds: IntArray?, entityId: Int, sessionType: Int, title: String, scheduleTime: Long?, isScheduled: Int,
                            isAttendanceAfterClass: Int, whiteboardAccess: Boolean, showRecordingOnWeb: Boolean, assignee: AssigneeData?,
                            parentFolderId: Int?, shareEntityId: Int, endTime: Long) = JsonObject().apply {
        addProperty("title", title)
        addProperty("type", sessionType)
        addProperty("entityId", entityId)
        // Only sent when given, and the array keeps the order of the ids.
        courseIds?.let { ids -> add("courseIds", JsonArray().apply { ids.forEach { add(it) } }) }
        addProperty("isScheduled", isScheduled)
        // A null time is written as a JSON null rather than left out.
        addProperty("scheduleTime", scheduleTime)
        // Zero or negative means no end time, and the key is omitted.
        if (endTime > 0) addProperty("endTime", endTime)
        addProperty("isWeb", isAttendanceAfterClass)
        // Booleans go to the server as 1 or 0.
        addProperty("whiteboardAccess", if (whiteboardAccess) 1 else 0)
        addProperty("showVideoOnWeb", if (showRecordingOnWeb) 1 else 0)
        // Sent only when an assignee with a user id is chosen.
        assignee?.userId?.let { addProperty("assigneeId", it) }
        // Only positive folder ids are sent; null, 0 or negative omits the key.
        parentFolderId?.takeIf { it > 0 }?.let { addProperty("parentFolderId", it) }
        addProperty("shareEntityId", shareEntityId)
    }

    override fun createLiveSession(courseIds: IntArray?, entityId: Int, sessionType: Int, title: String, scheduleTime: Long?, isScheduled: Int,
                                   isAttendanceAfterClass: Int, isEditMode: Boolean, sessionId: Int, whiteboardAccess: Boolean,
                                   showRecordingOnWeb: Boolean, assignee: AssigneeData?, parentFolderId: Int?, shareEntityId: Int,
                                   endTime: Long, stackType: String) {
        val body = sessionBody(courseIds, entityId, sessionType, title, scheduleTime, isScheduled, isAttendanceAfterClass,
            whiteboardAccess, showRecordingOnWeb, assignee, parentFolderId, shareEntityId, endTime)
        // An empty stack type is left out, which is what scheduleLiveClass passes.
        if (stackType.isNotEmpty()) body.addProperty("stackType", stackType)
        // Edit mode updates the session by its id. Otherwise a new session is created and
        // sessionId is not used.
        val request = if (isEditMode) dataManager.updateLiveSession(token(), sessionId, body) else dataManager.createLiveSession(token(), body)
        call(request) { mvpView?.onCreateSessionResponse(it) }
    }

    override fun createSessionForService(entityId: Int, sessionType: Int, title: String, scheduleTime: Long?, isScheduled: Int,
                                         isAttendanceAfterClass: Int, isEditMode: Boolean, sessionId: Int, whiteboardAccess: Boolean,
                                         showRecordingOnWeb: Boolean, paramList: ParamList, assignee: AssigneeData?, parentFolderId: Int?,
                                         shareEntityId: Int, endTime: Long, courseIds: IntArray?) {
        val body = sessionBody(courseIds, entityId, sessionType, title, scheduleTime, isScheduled, isAttendanceAfterClass,
            whiteboardAccess, showRecordingOnWeb, assignee, parentFolderId, shareEntityId, endTime)
        // An edit names its session through the param list.
        if (isEditMode) paramList.sessionId?.let { body.addProperty("sessionId", it) }
        // Added whenever the param list has one, in edit and create alike, since both go to the
        // same service endpoint.
        paramList.stackType?.let { body.addProperty("stackType", it) }
        call(dataManager.createSessionForService(token(), body)) { mvpView?.onSessionDataLoaded(it) }
    }

    override fun deleteSession(sessionId: Int) {
        call(dataManager.deleteLiveSession(token(), sessionId)) { mvpView?.onLiveClassDeleted() }
    }

    /**
     * A param list without a session id asks to delete session -1.
     */
    override fun deleteSessionForService(paramList: ParamList) = deleteSession(paramList.sessionId ?: -1)

    /** The tutor has read why the class could not start: the class still live is ended. */
    override fun onSessionErrorAcknowledged() {
        call(dataManager.forceEndLiveSession(token())) { mvpView?.onForceEnded() }
    }

    override fun checkSessionConflicts(startTime: Long, courseIds: ArrayList<Int>, endTime: Long, sessionId: Int, isScheduled: Int) {
        val body = JsonObject().apply {
            addProperty("startTime", startTime)
            addProperty("endTime", endTime)
            add("courseIds", JsonArray().apply { courseIds.forEach { add(it) } })
            addProperty("sessionId", sessionId)
            addProperty("isScheduled", isScheduled)
        }
        // Only a non-null data part reaches the view; an answer without it shows nothing.
        call(dataManager.checkSessionConflicts(token(), body)) { response -> response.data?.let { mvpView?.showSessionInfo(it) } }
    }

    override fun fetchSlotSuggestions(time: Long, courseIds: ArrayList<Int>, isLastFrequencySelected: Boolean) {
        val body = JsonObject().apply {
            addProperty("time", time)
            add("courseIds", JsonArray().apply { courseIds.forEach { add(it) } })
            addProperty("isLastFrequencySelected", isLastFrequencySelected)
        }
        call(dataManager.fetchSlotSuggestions(token(), body)) { response -> response.data?.let { mvpView?.onSuggestionReceived(it) } }
    }

    override fun fetchAssignees(courseIds: ArrayList<Int>, isFirstPage: Boolean) {
        // Example: a first call asks for page 1 and moves the cursor to 1, and the next call asks
        // for page 2. A failed request leaves the cursor where it was, so asking again requests
        // the same page. hasMore absent means no more assignees.
        if (isFirstPage) assigneePage = 0
        loading = true
        call(dataManager.fetchAssignees(token(), courseIds.joinToString(","), assigneePage + 1)) { response ->
            loading = false
            assigneePage++
            moreAssignees = response.data?.hasMore == true
            mvpView?.onAssigneesLoaded(response.data?.assignees)
        }
    }

    override fun isLoading() = loading

    override fun hasMoreItems() = moreAssignees

    // ---- the rest of LiveClassesView ----
    override fun getAssigneeList(batchIds: ArrayList<Int>, refreshList: Boolean) = fetchAssignees(batchIds, refreshList)

    override fun setSelectedAssignee(assigneeData: AssigneeData?) {
        selectedAssignee = assigneeData
    }

    override fun getSelectedAssignee() = selectedAssignee

    override fun getSelectedCount() = if (selectedAssignee == null) 0 else 1

    /**
     * Reads the flag stored by fetchSettings. Any value but 1, or none, disallows selection.
     */
    override fun isAssigneeSelectionAllowed() = dataManager.getIsAssigneeEnabled() == 1

    override fun setParamList(paramList: ParamList?) {
        this.paramList = paramList
    }

    /**
     * Only the session id is used, narrowed to Int for fetchSession.
     */
    override fun loadSessions(sessionId: Long, sessionPosList: List<Int>, isFromNxtPage: Boolean) = fetchSession(sessionId.toInt())

    override fun refreshList() {
        // Does nothing when the param list names no session.
        paramList?.sessionId?.let { fetchSession(it) }
    }

    override fun isSessionActive() = paramList?.sessionId != null

    override fun showError(message: String) {
        mvpView?.onError(message)
    }

    override fun showMessage(resId: Int) {
        mvpView?.showToastRes(resId)
    }

    override fun updateAttendance(i: Int, attendanceCount: Int) {}

    override fun onSessionStatusChanged(position: Int) = refreshList()

    override fun onClassDeleted(position: Int) {
        mvpView?.onLiveClassDeleted()
    }

    override fun openRecording(classId: Long, batchIds: List<Int>, entityId: Long, batchId: Int?, entityType: Int) {}

    override fun openClassDetailsById(classId: String, batchId: Int?, entityId: Int?) {
        // A class id that is not a number is ignored.
        classId.toIntOrNull()?.let { fetchSession(it) }
    }

    override fun openClassDetails(classId: String, batchId: Int?, entityId: Int?) = openClassDetailsById(classId, batchId, entityId)

    override fun startLiveClass(sessionType: Int, status: Int, requestId: String, timeToStart: Long?, endTime: Int, maxParticipants: Int,
                                recording: Boolean, intervalType: Int, interval: Boolean, generateAttendance: Boolean, entityObject: ParamList?,
                                assigneeData: AssigneeData?, requestHour: Int?, requestMins: Int?, preferenceId: Long?, batchIdList: IntArray) {
        // Starts a class now through createLiveSession with these settings: isScheduled 0, create
        // rather than edit, and whiteboard off. The first batch id is the entity, or -1 with none.
        // The request id is the title and attendance comes from generateAttendance. The stack type
        // is the param list's, or empty when there is none.
        createLiveSession(null, batchIdList.firstOrNull() ?: -1, sessionType, requestId, timeToStart, 0, if (generateAttendance) 1 else 0,
            false, -1, false, recording, assigneeData, null, 0, endTime.toLong(), entityObject?.stackType.orEmpty())
    }

    override fun scheduleLiveClass(batchIdList: IntArray, sessionType: Int, status: Int, requestId: String, timeToStart: Long?, endTime: Int,
                                   maxParticipants: Int, recording: Boolean, intervalType: Int, interval: Boolean, generateAttendance: Boolean,
                                   assigneeData: AssigneeData?, requestHour: Int?, requestMins: Int?, preferenceId: Long?, timezone: String?) {
        // Same body as startLiveClass, except isScheduled is 1 and no stack type is sent.
        createLiveSession(null, batchIdList.firstOrNull() ?: -1, sessionType, requestId, timeToStart, 1, if (generateAttendance) 1 else 0,
            false, -1, false, recording, assigneeData, null, 0, endTime.toLong(), "")
    }
}
