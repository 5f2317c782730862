/*
 * Wraps a folder's id, name and Attachment list under "data", as Gson maps them.
 */
package co.valmera.app.data.model.freeresources

import co.valmera.app.data.model.notices.history.Attachment
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A study-material folder as the server sends it: its name and its files. */
class FolderDetailModel {
    @Expose @SerializedName("data") var data: FolderDetail? = null

    class FolderDetail {
        @Expose @SerializedName("id") var id: Int = 0
        @Expose @SerializedName("name") var name: String? = null
        /**
         * Starts empty, so a response without the key yields an empty list rather than null.
         */
        @Expose @SerializedName("attachments") var attachments: ArrayList<Attachment> = ArrayList()
    }
}
