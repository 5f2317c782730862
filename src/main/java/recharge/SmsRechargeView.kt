/*
 * The callbacks the recharge presenter calls: sms pricing, which may be null, live-hours pricing,
 * and one success signal per recharge type. The progress and error calls are inherited from
 * ScreenView.
 */
package recharge

import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel
import mvp.ScreenView

/** The SMS or live-hours recharge screen, as its presenter talks to it. */
interface SmsRechargeView : ScreenView {
    fun showSmsDetails(smsDetails: SmsDetailsModel.SmsDetailsData?)

    fun showLiveStreamDetails(liveStreamData: LiveStreamResponseModel)

    fun onSmsRechargeSuccess()

    fun onLiveStreamRechargeSuccess()
}
