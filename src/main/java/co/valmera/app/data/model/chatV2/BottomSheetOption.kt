/*
 * Gson fills this class from the create sheet's JSON.
 */
package co.valmera.app.data.model.chatV2

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** An option of the chat list's create sheet: its text, icon and the screen it opens. */
class BottomSheetOption {
    @Expose @SerializedName("text") var text: String? = null
    @Expose @SerializedName("icon") var icon: String? = null
    /**
     * Because deeplink is lateinit, reading it before it was set throws
     * UninitializedPropertyAccessException. That happens, for example, when the JSON has no
     * deeplink key.
     */
    @Expose @SerializedName("deeplink") lateinit var deeplink: DeeplinkModel
}
