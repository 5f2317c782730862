/*
 * A Gson model of an existing session whose nullable fields stay null when the server omits them,
 * while the flag and id fields fall back to their defaults. Two functions carry JvmName because a
 * property named isWeb or isSchedule already gets a JVM getter of that name; isLocalLogEnabled
 * reads the field localLogEnabled.
 */
package co.valmera.app.data.model.antmedia.getExistingSession

import co.valmera.app.data.model.liveClasses.AssigneeData
import co.valmera.app.data.model.liveClasses.FolderDetailsResult
import co.valmera.app.data.model.liveClasses.SessionCourse
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A session already made, with its times in epoch milliseconds and flags as 1 or 0. */
class ExistingData {
    @Expose @SerializedName("title") var title: String? = null
    /**
     * 0 when the response gives no expected count.
     */
    @Expose @SerializedName("expectedStudents") var expectedStudents: Int = 0
    /**
     * Null when not sent, unlike the Int fields around it.
     */
    @Expose @SerializedName("scheduleTime") var scheduleTime: Long? = null
    @Expose @SerializedName("expectedEndTime") var expectedEndTime: Long? = null
    /**
     * -1 marks a type or entity id the response did not give.
     */
    @Expose @SerializedName("type") var type: Int = -1
    @Expose @SerializedName("entityId") var entityId: Int = -1
    /**
     * These 1-or-0 flags read as 0 when missing.
     */
    @Expose @SerializedName("isSchedule") var isSchedule: Int = 0
    @Expose @SerializedName("isWeb") var isWeb: Int = 0
    @Expose @SerializedName("showVideoOnWeb") var showVideoOnWeb: Int = 0
    @Expose @SerializedName("courses") var courses: ArrayList<SessionCourse>? = null
    @Expose @SerializedName("defaultAssignee") var defaultAssignee: AssigneeData? = null
    @Expose @SerializedName("currentUser") var currentUser: AssigneeData? = null
    @Expose @SerializedName("isglobalFolderEnabled") var isglobalFolderEnabled: Int? = null
    @Expose @SerializedName("parentFolderDetails") var parentFolderDetails: FolderDetailsResult? = null
    @Expose @SerializedName("promotedCourseId") var promotedCourseId: String? = null
    @Expose @SerializedName("isLiveClassShareEnabled") var isLiveClassShareEnabled: Int? = null
    @Expose @SerializedName("maxDemoTime") var maxDemoTime: String? = null
    @Expose @SerializedName("demoToggleTag") var demoToggleTag: String? = null
    @Expose @SerializedName("maxSessionSpan") var maxSessionSpan: Long? = null
    // ---- live room ----
    /** The planned length of the session, in seconds. */
    @Expose @SerializedName("expectedDuration") var expectedDuration: Long = 0L
    @Expose @SerializedName("batchCode") var batchCode: String? = null
    @Expose @SerializedName("streamKey") var streamKey: String? = null
    /**
     * The JSON key isLocalLogEnabled fills a field with another name, read through
     * isLocalLogEnabled() below.
     */
    @Expose @SerializedName("isLocalLogEnabled") var localLogEnabled: Boolean = false

    /** Whether students attend from the web, 1 or 0. */
    @JvmName("attendsFromWeb")
    fun isWeb(): Int = isWeb

    /** Whether the session is scheduled, 1 or 0. */
    @JvmName("scheduledFlag")
    fun isSchedule(): Int = isSchedule

    fun isLocalLogEnabled(): Boolean = localLogEnabled
}
