/*
 * Attaching, detaching and the single fetch of a student's test result.
 */
package pd

import mvp.MvpView

/** What the test result screen asks of its presenter. */
interface MvpPresenter<V : MvpView> {
    fun onAttach(view: V)
    fun onDetach()
    fun fetchTestStats(courseId: Int, batchTestId: String, contentId: Int)
}
