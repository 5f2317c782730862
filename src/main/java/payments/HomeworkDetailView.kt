/*
 * Receives a user's fee record when any instalment exists, or an empty signal when none does.
 */
package payments

import co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel

/** A screen listing a user's fee instalments, as the payments presenter sees it. */
interface HomeworkDetailView : mvp.ScreenView {
    fun onPaymentsLoaded(userFeeRecord: PaymentsResponseModel.Data.ResponseData?)
    fun onEmptyPayments()
}
