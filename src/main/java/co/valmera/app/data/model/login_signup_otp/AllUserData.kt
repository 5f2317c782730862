/*
 * Maps the signed-in user's data from JSON with Gson: the user record, settings, session tokens,
 * and the ids and lists that depend on the user's role. Every field is nullable, so a field the
 * answer omits stays null. The nested UserSettings and CaretakerPermissions classes map their own
 * JSON objects.
 */
package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.base.UserBaseModel
import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A signed-in user with the session tokens and what their type brings (children, plan, ids). */
class AllUserData {
    @Expose @SerializedName("user") var user: UserBaseModel? = null
    @Expose @SerializedName("userSettings") var userSettings: UserSettings? = null
    @Expose @SerializedName("token") var token: String? = null
    @Expose @SerializedName("refreshToken") var refreshToken: String? = null
    @Expose @SerializedName("tokenExpiryTime") var tokenExpiryTime: Long? = null
    @Expose @SerializedName("userCreatedDate") var userCreatedDate: String? = null
    @Expose @SerializedName("parentID") var parentID: Int? = null
    /**
     * Declared val, so app code cannot reassign the list. Gson still sets it through reflection
     * when it parses.
     */
    @Expose @SerializedName("children") val children: ArrayList<StudentBaseModel>? = null
    @Expose @SerializedName("studentID") var studentID: Int? = null
    @Expose @SerializedName("parents") var parents: ArrayList<UserBaseModel>? = null
    @Expose @SerializedName("tutorID") var tutorID: Int? = null
    @Expose @SerializedName("premiumExpiry") var premiumExpiry: String? = null
    @Expose @SerializedName("premiumStatus") var premiumStatus: Int? = null
    @Expose @SerializedName("premiumType") var premiumType: String? = null
    /**
     * Private, and read through isCaretaker(), which returns the raw Int, null included, rather
     * than a Boolean.
     */
    @Expose @SerializedName("isCaretaker") private var caretaker: Int? = null
    @Expose @SerializedName("caretakerPermissions") var caretakerPermissions: CaretakerPermissions? = null
    /**
     * Kept as a raw JsonElement, so its shape is left for the reader to inspect.
     */
    @Expose @SerializedName("upgradeToPro") var upgradeToPro: JsonElement? = null
    @Expose @SerializedName("guestID") var guestID: Int? = null

    fun isCaretaker() = caretaker

    class UserSettings {
        @Expose @SerializedName("sms") var sms: Int? = null
        @Expose @SerializedName("emails") var emails: Int? = null
        @Expose @SerializedName("notifications") var notifications: Int? = null
    }

    class CaretakerPermissions {
        @Expose @SerializedName("chats") var chats: Int? = null
    }
}
