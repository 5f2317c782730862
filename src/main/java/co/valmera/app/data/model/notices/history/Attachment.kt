package co.valmera.app.data.model.notices.history

import android.net.Uri
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A file attached to a notice, homework or remark: its server url once uploaded, or the local path
 * it is still to be uploaded from. An id of -1 means the server has not seen it yet.
 */
class Attachment {
    @Expose @SerializedName("id") var id: Int = -1
    @Expose @SerializedName("url") var url: String = ""
    @Expose @SerializedName("fileName") var fileName: String? = null

    @Transient var localPath: String = ""
    @Transient var pathUri: Uri? = null

    /** 1 uploaded, 2 failed to upload. */
    @Transient var isUploaded: Int = 0
}
