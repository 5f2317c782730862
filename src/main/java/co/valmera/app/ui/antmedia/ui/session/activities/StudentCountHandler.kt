/*
 * Logs the active student count from a response and posts it on the app event bus as a
 * StudentCountEvent.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import services.AppServices
import co.valmera.app.data.model.hms.responseModel.HybridSessionStudentCount
import mj.Logger
import p8.StudentCountEvent

object StudentCountHandler : (HybridSessionStudentCount?) -> Unit {

    override fun invoke(response: HybridSessionStudentCount?) {
        val activeCount = response?.data?.activeStudents
        Logger.d(
            LiveSessionActivity::class.java.simpleName,
            "count: $activeCount"
        )
        // A null response is only logged, while a non-null one must carry non-null data or this
        // throws.
        response?.let { AppServices.instance().eventBus().send(StudentCountEvent(0, it.data!!.activeStudents)) }
    }
}
