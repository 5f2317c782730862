/*
 * Maps the answer to ending a class: a message and, under data, an optional share card.
 */
package co.valmera.app.data.model.liveClasses

import co.valmera.app.ui.common.appSharability.data.AppSharingData
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The server's answer to ending a live class; it may carry the share card to offer the tutor next. */
class EndLiveClassResponseModel(
    @Expose @SerializedName("message") var message: String? = null,
    @Expose @SerializedName("data") var data: Data? = null
) {
    /**
     * Both data and shareabilityDialog are null when absent, so both levels need null checks
     * before the card is used.
     */
    class Data(
        @Expose @SerializedName("shareabilityDialog") var shareabilityDialog: AppSharingData? = null
    )
}
