/*
 * GradingPresenter calls these: the loaded bands, closing after a save, and an error message that
 * may be null.
 */
package y9

import co.valmera.app.data.model.gradingSetting.GradingSetting
import mvp.MvpView

/** The grade bands screen. */
interface CustomGradingView : MvpView {
    fun showGradingSettings(grades: GradingSetting)
    fun navigateBack()
    fun onError(message: String?)
}
