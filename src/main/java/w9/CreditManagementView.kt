/*
 * Implemented by the coin screen. The balance arrives as a string, and the history list or the
 * ratio may be null.
 */
package w9

import co.valmera.app.data.model.credit.CreditsHistory
import mvp.MvpView

/** The coin screen: a page of history with the balance, and the redeem settings. */
interface CreditManagementView : MvpView {
    fun showCreditHistory(coinBalanceStr: String?, history: ArrayList<CreditsHistory>?)
    fun setRedeemInfo(minRedeem: Int, smsCoinRatio: String?)
    fun onError(message: String?)
}
