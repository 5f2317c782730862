/*
 * Maps the data of fetchWalletBalance; availableCredits stays 0.0 when the key is missing.
 */
package co.valmera.app.data.model.wallet

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The wallet's balance in rupees. */
class WalletBalanceModel {
    @Expose @SerializedName("availableCredits") var availableCredits: Double = 0.0
}
