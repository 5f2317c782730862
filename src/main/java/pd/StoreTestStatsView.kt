/*
 * Receives a test result, the lack of one, or a failure's message, which may be null.
 */
package pd

import co.valmera.app.data.model.tests.student.StudentTestStatsv2
import mvp.MvpView

/** The test result screen as its presenter drives it. */
interface StoreTestStatsView : MvpView {
    fun onTestStatsLoaded(studentTestStats: StudentTestStatsv2)
    fun onEmptyStats()
    fun onError(message: String?)
}
