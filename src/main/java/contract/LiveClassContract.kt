/*
 * Declares the callbacks a live-class screen receives with the results of its presenter's work.
 * These cover loading sessions and live data, creating a session or failing to, assignees, slot
 * suggestions, session details, and a forced end or deletion. Adding a method here obliges every
 * implementing screen to handle it.
 */
package contract

import co.valmera.app.data.model.antmedia.CreateSessionErrorModel
import co.valmera.app.data.model.antmedia.createSessionRM.CreateData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.liveClasses.AssigneeData
import co.valmera.app.data.model.liveClasses.CreateLiveSessionResponseModel
import co.valmera.app.data.model.liveClasses.LiveDataResponseModel
import co.valmera.app.data.model.liveClasses.SessionDataModel
import co.valmera.app.data.model.liveClasses.SessionResponse
import co.valmera.app.data.model.liveClasses.SlotsLiveClassSuggestionDataModel
import mvp.ScreenView

/** The live-class screen as its presenter answers it. */
interface LiveClassContract : ScreenView {
    fun onSessionResponse(response: SessionResponse)
    fun onLiveDataLoaded(response: LiveDataResponseModel)
    fun onExistingSessionLoaded(response: ExistingData)
    fun onCreateSessionResponse(response: CreateLiveSessionResponseModel)
    fun onSessionDataLoaded(response: CreateData)
    /**
     * This is the failure path of session creation, reported separately from
     * onCreateSessionResponse.
     */
    fun onCreateSessionError(errorData: CreateSessionErrorModel)
    /**
     * The list may be null, so implementers handle an absent result as well as an empty one.
     */
    fun onAssigneesLoaded(assignees: ArrayList<AssigneeData>?)
    fun onSuggestionReceived(suggestionDataModel: SlotsLiveClassSuggestionDataModel)
    fun showSessionInfo(sessionDataModel: SessionDataModel)
    fun onForceEnded()
    fun onLiveClassDeleted()
}
