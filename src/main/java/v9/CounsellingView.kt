/*
 * The screen's side of the presenter: it receives each loaded page.
 */
package v9

import co.valmera.app.data.model.counselling.CounsellingModel

/** The counselling videos screen, as its presenter fills it. */
interface CounsellingView : mvp.ScreenView {
    fun showCounsellingData(model: CounsellingModel)
}
