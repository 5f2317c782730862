/*
 * Parses the server's signed upload urls: a list under "data", where each entry pairs a url to PUT
 * a file to with the key it is stored under.
 */
package co.valmera.app.data.model.s3Upload

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Signed upload urls from the server, one per file asked for. */
class UploadResponseModel {
    /**
     * Null when the response has no data key, so callers check it before use.
     */
    @Expose @SerializedName("data") var data: List<SignedUrl>? = null

    /** Where to PUT one file, and the key it is stored under. */
    class SignedUrl {
        @Expose @SerializedName("uploadSignedUrl") var uploadSignedUrl: String? = null
        @Expose @SerializedName("key") var key: String? = null
    }
}
