/*
 * Logs the active student count from a count response and, when the response is non-null, posts
 * that count on the app event bus as a StudentCountEvent.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import services.AppServices
import co.valmera.app.data.model.hms.responseModel.HybridSessionStudentCount
import mj.Logger
import p8.StudentCountEvent

object StudentCountCallback : ((HybridSessionStudentCount?) -> Unit) {
    override fun invoke(count: HybridSessionStudentCount?) {
        Logger.d("HMSLiveClassActivity", "count: ${count?.data?.activeStudents}")
        // A null response is only logged, and the event's first argument is always 0.
        count?.let {
            AppServices
                .getInstance()
                .eventBus()
                .send(
                    StudentCountEvent(
                        0,
                        count.data.activeStudents
                    )
                )
        }
    }
}
