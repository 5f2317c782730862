/*
 * Extends BaseResponseModel with a data object that holds the coin balance, the redeem minimum,
 * the coins-to-SMS ratio and the history rows.
 */
package co.valmera.app.data.model.credit

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A page of the coin history, with the balance and the redeem settings (minimum, "coins/sms"). */
class CreditHistoryModel : BaseResponseModel() {
    @Expose @SerializedName("data") var data: Data? = null

    class Data {
        /**
         * Text, unlike the Int minimum beside it.
         */
        @Expose @SerializedName("coinBalance") var coinBalance: String? = null
        /**
         * 0 when the key is absent.
         */
        @Expose @SerializedName("minCoinsToRedeem") var minCoinsToRedeem: Int = 0
        @Expose @SerializedName("smsCoinRatio") var smsCoinRatio: String? = null
        @Expose @SerializedName("history") var history: ArrayList<CreditsHistory>? = null
    }
}
