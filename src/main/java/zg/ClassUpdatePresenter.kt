/*
 * Holds the state of a class edit form and sends the edited class to the server as a JSON body.
 * The state covers times, batch details, subject and faculty lists, and the current picks. The
 * screen fills each field through the setters as the user chooses. updateClassTiming then reads
 * the current times and picks, so they must be set before it is called. On success only
 * onUpdateSuccess is reported; on failure onLoadingDone and then onError.
 */
package zg

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * Holds a class being edited (subject, faculty, "HH:mm:ss" start and end) and sends it to the
 * server.
 */
class ClassUpdatePresenter<V : ClassUpdateView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Null until set. While either time is null, isEndTimeAfterStartTime returns false.
     */
    var startTime: String? = null
        private set
    var endTime: String? = null
        private set
    /**
     * -1 means not set. updateClassTiming takes its batch id as a parameter and does not read this
     * field.
     */
    private var batchId = -1
    private var batchCode: String? = null
    private var batchOwnerUid = -1
    private var batchOwnerName: String? = null
    private var subjectList = ArrayList<NameId>()
    private var facultyList = ArrayList<NameId>()
    private var selectedSubject: NameId? = null
    private var selectedFaculty: NameId? = null

    fun updateStartTime(time: String?) {
        startTime = time
    }

    fun updateEndTime(time: String?) {
        endTime = time
    }

    fun setBatchId(batchId: Int) {
        this.batchId = batchId
    }

    fun setBatchDetails(batchCode: String, batchOwnerUid: Int, batchOwnerName: String) {
        this.batchCode = batchCode
        this.batchOwnerUid = batchOwnerUid
        this.batchOwnerName = batchOwnerName
    }

    fun getSubjectList() = subjectList

    fun setSubjectList(list: ArrayList<NameId>) {
        subjectList = list
    }

    fun getFacultyList() = facultyList

    fun setFacultyList(list: ArrayList<NameId>) {
        facultyList = list
    }

    fun getSelectedSubject() = selectedSubject

    fun setSelectedSubject(subject: NameId?) {
        selectedSubject = subject
    }

    fun getSelectedFaculty() = selectedFaculty

    fun setSelectedFaculty(faculty: NameId?) {
        selectedFaculty = faculty
    }

    /** Whether the organisation keeps the schedule as separate classes rather than weekly timings. */
    fun isClassBasedTiming() = dataManager.getIsClassBasedTiming() == 1

    /** "HH:mm:ss" strings compare in time order. */
    fun isEndTimeAfterStartTime(): Boolean {
        val start = startTime ?: return false
        val end = endTime ?: return false
        // A plain string comparison, correct only when both times use the same zero-padded format.
        // For example, "09:30:00" < "14:00:00", but "9:30:00" > "14:00:00". Equal times count as
        // not after.
        return end > start
    }

    fun updateClassTiming(id: Int, batchId: Int, className: String?, date: String?, isOneTimeClass: Int) {
        val body = JsonObject()
        body.addProperty("batchId", batchId)
        // Times are sent as the strings held, possibly null.
        body.addProperty("start", startTime)
        body.addProperty("end", endTime)
        // With no subject or faculty picked, the id is null, and Gson's addProperty stores a JSON
        // null for it.
        body.addProperty("subjectId", selectedSubject?.id)
        body.addProperty("facultyId", selectedFaculty?.id)
        body.addProperty("isOneTimeClass", isOneTimeClass)
        body.addProperty("className", className)
        body.addProperty("classDate", date)
        compositeDisposable.add(
            dataManager.updateClassTiming(dataManager.getAccessToken(), id, body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    // Success reports only onUpdateSuccess, unlike the error path, which also
                    // calls onLoadingDone.
                    mvpView?.onUpdateSuccess()
                }, { error ->
                    mvpView?.onLoadingDone()
                    mvpView?.onError((error as? RetrofitException)?.getErrorMessage())
                })
        )
    }
}
