/*
 * The presenter calls one of these per fetch: the data on success, showLoadError on any failure.
 */
package x9

import co.valmera.app.data.model.credit.CreditInfo
import mvp.MvpView

/** The "earn coins" screen: the info rows and terms, or a failed load. */
interface CreditInfoView : MvpView {
    fun showCreditInfo(creditInfo: CreditInfo?)
    fun showLoadError()
}
