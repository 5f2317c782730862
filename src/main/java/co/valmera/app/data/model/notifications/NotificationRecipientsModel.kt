/*
 * Maps the recipients answer, reached as data.responseData, into three lists of RecipientModel:
 * app downloads, batches and courses. Each level is nullable, so a missing key leaves it null.
 */
package co.valmera.app.data.model.notifications

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The audiences a tutor may send a notification to. */
class NotificationRecipientsModel {
    @Expose @SerializedName("data") var data: Data? = null

    class Data {
        @Expose @SerializedName("responseData") var responseData: ResponseData? = null
    }

    class ResponseData {
        @Expose @SerializedName("appDownloads") var appDownloads: ArrayList<RecipientModel>? = null
        @Expose @SerializedName("batchData") var batchData: ArrayList<RecipientModel>? = null
        @Expose @SerializedName("courseData") var courseData: ArrayList<RecipientModel>? = null
    }
}
