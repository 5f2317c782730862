/*
 * Holds a section heading and its options, each a UserType with an id and a name; both stay null
 * when absent.
 */
package co.valmera.app.data.model.chatV2.filters

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The recipient filter's app-downloads section: its heading and options. */
class AppDownloads {
    @Expose @SerializedName("sectionName") var sectionName: String? = null
    @Expose @SerializedName("appDownloadsList") var appDownloadsList: ArrayList<UserType>? = null
}
