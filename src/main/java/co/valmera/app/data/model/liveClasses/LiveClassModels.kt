/*
 * Maps the server's JSON for creating, editing and listing live classes. This covers the assignee
 * and folder pickers, the tutor's live settings, session read-back, the create answer, prefill
 * data, schedule-clash prompts and slot suggestions. Most fields are nullable and follow Gson's
 * defaults, and each BaseResponseModel subclass wraps its payload under "data". SessionResponse
 * holds the fields shared by both read-back forms. LiveSessionResponse and LiveSessionV3Response
 * add their own fields, and LiveSessionResponseModel and LiveSessionV3ResponseModel wrap them.
 * SessionDataModel is also Parcelable, so the clash prompt can be passed between Android
 * components.
 */
package co.valmera.app.data.model.liveClasses

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A tutor a live class can be assigned to. */
class AssigneeData {
    /**
     * Both fields are nullable, so an assignee sent without a userId reads as null.
     */
    @Expose @SerializedName("userId") var userId: Int? = null
    @Expose @SerializedName("name") var name: String? = null
}

/** One page of assignees: {data: {assignees, hasMore}}. */
class AssigneeListResponse : BaseResponseModel() {
    @Expose @SerializedName("data") var data: Data? = null

    class Data {
        @Expose @SerializedName("assignees") var assignees: ArrayList<AssigneeData>? = null
        /**
         * Defaults to false, so a response without the key reports no further page.
         */
        @Expose @SerializedName("hasMore") var hasMore: Boolean = false
    }
}

/** A folder of the courses' global folders, to keep a class's recording in. */
class FolderDetailsResult {
    /**
     * folderId reads as 0 when its key is absent, while hasSubFolders stays null.
     */
    @Expose @SerializedName("folderId") var folderId: Int = 0
    @Expose @SerializedName("folderName") var folderName: String? = null
    @Expose @SerializedName("hasSubFolders") var hasSubFolders: Boolean? = null
}

/** One level of folders: {data: {folderDetailsResult, folderCount, hasMore}}. */
class FolderListResponse : BaseResponseModel() {
    @Expose @SerializedName("data") var data: FolderList? = null

    class FolderList {
        @Expose @SerializedName("folderDetailsResult") var folderDetailsResult: ArrayList<FolderDetailsResult>? = null
        /**
         * folderCount is sent by the server separately from the size of folderDetailsResult.
         */
        @Expose @SerializedName("folderCount") var folderCount: Int? = null
        @Expose @SerializedName("hasMore") var hasMore: Boolean = false
    }
}

/** The live settings of the tutor: whiteboard access for students and whether classes are assigned. */
class LiveSettingsResponse : BaseResponseModel() {
    @Expose @SerializedName("data") var data: Data? = null

    class Data {
        /**
         * Both settings are nullable Ints rather than Booleans, so absent values read as null.
         */
        @Expose @SerializedName("whiteboardAccess") var whiteboardAccess: Int? = null
        @Expose @SerializedName("isAssigneeEnabled") var isAssigneeEnabled: Int? = null
    }
}

/** A course of a live class as the session answers name it. */
class SessionCourse {
    @Expose @SerializedName("id") var id: Int? = null
    @Expose @SerializedName("name") var name: String? = null
    /**
     * A nullable count of subscribers; null when absent.
     */
    @Expose @SerializedName("subscribers") var subscribers: Int? = null
}

/** A session read back for editing, in either of the server's forms. */
abstract class SessionResponse {
    /**
     * Gson fills these inherited fields in either subclass, because its reflection walks
     * superclass fields too.
     */
    @Expose @SerializedName("title") var title: String? = null
    @Expose @SerializedName("expectedStudents") var expectedStudents: Int? = null
    /**
     * Defaults to false, so a session without the key reads as unscheduled.
     */
    @Expose @SerializedName("isScheduled") var isScheduled: Boolean = false
    @Expose @SerializedName("scheduleTime") var scheduleTime: String? = null
    @Expose @SerializedName("courses") var courses: ArrayList<SessionCourse>? = null
    @Expose @SerializedName("canAttendFromWeb") var canAttendFromWeb: Boolean = false
    @Expose @SerializedName("showRecordingOnWeb") var showRecordingOnWeb: Boolean = false
    @Expose @SerializedName("entityId") var entityId: Int? = null
    /**
     * Both use AssigneeData, so either can be null or lack a userId.
     */
    @Expose @SerializedName("defaultAssignee") var defaultAssignee: AssigneeData? = null
    @Expose @SerializedName("currentUser") var currentUser: AssigneeData? = null
}

/** The older form: flags as 1 or 0 and the type as its number. */
class LiveSessionResponse : SessionResponse() {
    /**
     * These Int flags sit beside the Boolean fields inherited from SessionResponse, and each key
     * fills only its own field. A body that uses one form leaves the other at its default.
     */
    @Expose @SerializedName("isSchedule") var isSchedule: Int? = null
    @Expose @SerializedName("isWeb") var isWeb: Int? = null
    @Expose @SerializedName("showVideoOnWeb") var showVideoOnWeb: Int? = null
    /**
     * type is an Int here and a String in LiveSessionV3Response, which is why it is kept out of
     * the shared superclass.
     */
    @Expose @SerializedName("type") var type: Int? = null
}

/** The services' form: the type by name, with the end time, folder and promotion. */
class LiveSessionV3Response : SessionResponse() {
    @Expose @SerializedName("type") var type: String? = null
    @Expose @SerializedName("expectedEndTime") var expectedEndTime: String? = null
    @Expose @SerializedName("isglobalFolderEnabled") var isglobalFolderEnabled: Int? = null
    @Expose @SerializedName("parentFolderDetails") var parentFolderDetails: FolderDetailsResult? = null
    /**
     * Reuses FolderDetailsResult, the same model the folder picker lists.
     */
    @Expose @SerializedName("promotedCourseId") var promotedCourseId: String? = null
    @Expose @SerializedName("isLiveClassShareEnabled") var isLiveClassShareEnabled: Int? = null
    /**
     * maxDemoTime is read as a String and maxSessionSpan as a nullable Long.
     */
    @Expose @SerializedName("maxDemoTime") var maxDemoTime: String? = null
    @Expose @SerializedName("demoToggleTag") var demoToggleTag: String? = null
    @Expose @SerializedName("maxSessionSpan") var maxSessionSpan: Long? = null
}

/**
 * Naming the concrete subclass tells Gson which type to build, since SessionResponse is abstract.
 */
class LiveSessionResponseModel : BaseResponseModel() {
    @Expose @SerializedName("data") var data: LiveSessionResponse? = null
}

/**
 * The same envelope for the V3 form.
 */
class LiveSessionV3ResponseModel : BaseResponseModel() {
    @Expose @SerializedName("data") var data: LiveSessionV3Response? = null
}

/** The answer to a create or an update: whether the class may go live, and the session made. */
class CreateLiveSessionResponseModel {
    /**
     * message is non-null by default, unlike data.
     */
    @Expose @SerializedName("message") var message: String = ""
    @Expose @SerializedName("data") var data: CreatedSession? = null

    class CreatedSession {
        /**
         * Both flags are nullable Ints, so absent keys read as null.
         */
        @Expose @SerializedName("isLiveClassEliglible") var isLiveClassEliglible: Int? = null
        @Expose @SerializedName("showRechargeButton") var showRechargeButton: Int? = null
        /**
         * The id of the session just made; null when the server sends none.
         */
        @Expose @SerializedName("sessionId") var sessionId: Int? = null
        @Expose @SerializedName("title") var title: String? = null
    }
}

/** What the screen needs to make a class for a batch or courses. */
class LiveDataResponseModel : BaseResponseModel() {
    @Expose @SerializedName("data") var data: LiveData? = null

    class LiveData {
        @Expose @SerializedName("prefilledTitle") var prefilledTitle: String? = null
        /**
         * rechargeMessage has a non-null default, unlike the other fields of LiveData.
         */
        @Expose @SerializedName("rechargeMessage") var rechargeMessage: String = ""
        @Expose @SerializedName("maxStudents") var maxStudents: Int? = null
        /**
         * A promo card with a colour, text, icon and deeplink; null when absent.
         */
        @Expose @SerializedName("liveCardPromo") var liveCardPromo: LiveCardPromo? = null
        @Expose @SerializedName("defaultAssignee") var defaultAssignee: AssigneeData? = null
        @Expose @SerializedName("currentUser") var currentUser: AssigneeData? = null
        @Expose @SerializedName("isglobalFolderEnabled") var isglobalFolderEnabled: Int? = null
        @Expose @SerializedName("isLiveClassShareEnabled") var isLiveClassShareEnabled: Int? = null
        @Expose @SerializedName("isLiveClassShareable") var isLiveClassShareable: Int? = null
        @Expose @SerializedName("maxDemoTime") var maxDemoTime: String? = null
        @Expose @SerializedName("demoToggleTag") var demoToggleTag: String? = null
        @Expose @SerializedName("maxSessionSpan") var maxSessionSpan: Long? = null
    }

    class LiveCardPromo {
        @Expose @SerializedName("bgColor") var bgColor: String? = null
        @Expose @SerializedName("text") var text: String? = null
        @Expose @SerializedName("icon") var icon: String? = null
        @Expose @SerializedName("deeplink") var deeplink: DeeplinkModel? = null
    }
}

/** The sessions that clash with a class's time, with the words of the prompt that lists them. */
class SessionDataModel() : Parcelable {
    /**
     * Every field starts from the no-arg primary constructor, which Gson and the parcel
     * constructor both use.
     */
    @Expose @SerializedName("imageUrl") var imageUrl: String? = null
    @Expose @SerializedName("headingText") var headingText: String? = null
    @Expose @SerializedName("subHeadingText") var subHeadingText: String? = null
    @Expose @SerializedName("leftButtonText") var leftButtonText: String? = null
    @Expose @SerializedName("rightButtonText") var rightButtonText: String? = null
    /** Each clashing session as one line: its title and time. */
    @Expose @SerializedName("sessionList") var sessionList: ArrayList<String>? = null

    /**
     * Reads the five strings in the order writeToParcel writes them, then the list; changing
     * either order alone shifts every value.
     */
    constructor(parcel: Parcel) : this() {
        imageUrl = parcel.readString()
        headingText = parcel.readString()
        subHeadingText = parcel.readString()
        leftButtonText = parcel.readString()
        rightButtonText = parcel.readString()
        sessionList = parcel.createStringArrayList()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes the five strings in a fixed order, so any new field must be added here and in the
        // parcel constructor at the same position.
        listOf(imageUrl, headingText, subHeadingText, leftButtonText, rightButtonText).forEach { parcel.writeString(it) }
        // writeStringList accepts a null list, and createStringArrayList reads it back as null.
        parcel.writeStringList(sessionList)
    }

    override fun describeContents() = 0

    /**
     * Named CREATOR so the platform finds it as the class's static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<SessionDataModel> {
        override fun createFromParcel(parcel: Parcel) = SessionDataModel(parcel)
        override fun newArray(size: Int) = arrayOfNulls<SessionDataModel>(size)
    }
}

/**
 * Wraps the clash prompt under data, which is null when absent.
 */
class SessionInfoResponse : BaseResponseModel() {
    @Expose @SerializedName("data") var data: SessionDataModel? = null
}

/** Free times the server suggests for the courses' class, with the words to offer them. */
class SlotsLiveClassSuggestionDataModel {
    @Expose @SerializedName("title") var title: String? = null
    @Expose @SerializedName("description") var description: String? = null
    /**
     * Each slot arrives as a String, in the server's order.
     */
    @Expose @SerializedName("slots") var slots: ArrayList<String>? = null
}

/**
 * Wraps the slot suggestions under data, which is null when absent.
 */
class SlotSuggestionResponse : BaseResponseModel() {
    @Expose @SerializedName("data") var data: SlotsLiveClassSuggestionDataModel? = null
}
