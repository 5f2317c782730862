/*
 * Mirrors the filters response: data holds four sections whose choices are all UserType lists, and
 * the batch and course sections also say whether more exist.
 */
package co.valmera.app.data.model.chatV2.filters

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The server's recipient filters: user types, batches, courses and app downloads. */
class FiltersData {
    /**
     * Null when the response carries no data object.
     */
    @Expose @SerializedName("data") var data: Data? = null

    class Data {
        @Expose @SerializedName("userType") var userType: UserTypeData? = null
        @Expose @SerializedName("batchData") var batchData: BatchData? = null
        @Expose @SerializedName("courseData") var courseData: CourseData? = null
        /**
         * Unlike the others, this section also carries its own heading.
         */
        @Expose @SerializedName("appDownloads") var appDownloads: AppDownloads? = null
    }

    class UserTypeData {
        @Expose @SerializedName("userTypeList") var userTypeList: ArrayList<UserType>? = null
    }

    class BatchData {
        @Expose @SerializedName("batchesList") var batchesList: ArrayList<UserType>? = null
        /**
         * False unless the server says more batches remain.
         */
        @Expose @SerializedName("hasMore") var hasMore: Boolean = false
    }

    class CourseData {
        @Expose @SerializedName("coursesList") var coursesList: ArrayList<UserType>? = null
        /**
         * The same paging flag, for courses.
         */
        @Expose @SerializedName("hasMore") var hasMore: Boolean = false
    }
}
