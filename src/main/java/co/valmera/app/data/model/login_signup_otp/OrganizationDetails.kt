/*
 * Maps the organisation's profile, branding, store links and feature switches from JSON with Gson.
 * Most switches are nullable Int values, so a missing key reads as null rather than as off, and a
 * check must compare with a value instead of testing truth. A few fields differ: buildType and
 * saveUserInfoType have non-null defaults, the two recharge switches are Boolean, apkURL is
 * private behind getApkURL, and contactUs is kept as raw JSON. The nested HelpAndSupport class
 * maps its own object.
 */
package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The organisation's profile and feature switches, as the org details sync stores them. */
class OrganizationDetails {
    @Expose @SerializedName("orgName") var orgName: String? = null
    @Expose @SerializedName("appIconUrl") var appIconUrl: String? = null
    @Expose @SerializedName("orgAppColor") var orgAppColor: String? = null
    @Expose @SerializedName("countryCode") var countryCode: String? = null
    @Expose @SerializedName("currencySymbol") var currencySymbol: String? = null
    @Expose @SerializedName("defaultLanguage") var defaultLanguage: String? = null
    @Expose @SerializedName("orgCreatedDate") var orgCreatedDate: String? = null
    @Expose @SerializedName("appUsageStartDate") var appUsageStartDate: String? = null
    /**
     * Kept as a raw JsonElement, so this class fixes no shape for it. The reader decides whether
     * it is an object, an array or a primitive.
     */
    @Expose @SerializedName("contactUs") var contactUs: JsonElement? = null
    /**
     * Null, not empty, when the answer omits the key.
     */
    @Expose @SerializedName("helpVideos") var helpVideos: ArrayList<HelpVideoData>? = null
    @Expose @SerializedName("youtubeKey") var youtubeKey: String? = null
    @Expose @SerializedName("youtubeHtml") var youtubeHtml: String? = null
    @Expose @SerializedName("facebookAppId") var facebookAppId: String? = null
    @Expose @SerializedName("facebookClientToken") var facebookClientToken: String? = null
    @Expose @SerializedName("webStoreUrl") var webStoreUrl: String? = null
    @Expose @SerializedName("imgMarketing") var imgMarketing: String? = null
    @Expose @SerializedName("latestApkVersion") var latestApkVersion: Int? = null
    /**
     * Private, so code outside the class reads it only through getApkURL. Nothing in the class
     * sets it apart from Gson.
     */
    @Expose @SerializedName("apkURL") private var apkURL: String? = null
    @Expose @SerializedName("zSignature") var zSignature: String? = null
    /**
     * Non-null with a default of 0. Because Gson builds this class through its no-argument
     * constructor, the 0 stays when the key is absent.
     */
    @Expose @SerializedName("buildType") var buildType: Int = 0
    @Expose @SerializedName("totalStudents") var totalStudents: Int? = null
    @Expose @SerializedName("totalSignedUp") var totalSignedUp: Int? = null
    @Expose @SerializedName("totalStudyMaterial") var totalStudyMaterial: Int? = null
    @Expose @SerializedName("offlineCheckMaxHours") var offlineCheckMaxHours: Int? = null
    /**
     * Like the other Int switches down to isFeatureEnabled, this is nullable. Null means the key
     * was absent, which a reader must tell apart from 0.
     */
    @Expose @SerializedName("isStoreEnabled") var isStoreEnabled: Int? = null
    @Expose @SerializedName("isGroupStudyEnabled") var isGroupStudyEnabled: Int? = null
    @Expose @SerializedName("isWatermarkActive") var isWatermarkActive: Int? = null
    @Expose @SerializedName("isWebSocketEnabled") var isWebSocketEnabled: Int? = null
    @Expose @SerializedName("restrictScreenCast") var restrictScreenCast: Int? = null
    @Expose @SerializedName("isInternationalFormat") var isInternationalFormat: Int? = null
    @Expose @SerializedName("isPostfix") var isPostfix: Int? = null
    @Expose @SerializedName("sendSmsEnabled") var sendSmsEnabled: Int? = null
    @Expose @SerializedName("isNewStoreUI") var isNewStoreUI: Int? = null
    @Expose @SerializedName("newLoader") var newLoader: Int? = null
    @Expose @SerializedName("isWebStoreEnabled") var isWebStoreEnabled: Int? = null
    @Expose @SerializedName("isDiy") var isDiy: Int? = null
    @Expose @SerializedName("isActiveSubscriber") var isActiveSubscriber: Int? = null
    @Expose @SerializedName("isGenericShare") var isGenericShare: Int? = null
    @Expose @SerializedName("newLiveServiceEnabled") var newLiveServiceEnabled: Int? = null
    @Expose @SerializedName("offlineDeletionOnLogout") var offlineDeletionOnLogout: Int? = null
    @Expose @SerializedName("canAssignLiveClass") var canAssignLiveClass: Int? = null
    @Expose @SerializedName("isCourseMultipleValidityEnabled") var isCourseMultipleValidityEnabled: Int? = null
    @Expose @SerializedName("allowExceedsCapabilitiesExo") var allowExceedsCapabilitiesExo: Int? = null
    @Expose @SerializedName("isBatchesEnabled") var isBatchesEnabled: Int? = null
    @Expose @SerializedName("isEnquiryEnabled") var isEnquiryEnabled: Int? = null
    @Expose @SerializedName("isForceUpdateAPKEnabled") var isForceUpdateAPKEnabled: Int? = null
    @Expose @SerializedName("isPdfWatermarkEnabled") var isPdfWatermarkEnabled: Int? = null
    @Expose @SerializedName("initSocketOnLoad") var initSocketOnLoad: Int? = null
    @Expose @SerializedName("newLiveArch") var newLiveArch: Int? = null
    @Expose @SerializedName("isVoiceNotes") var isVoiceNotes: Int? = null
    // ---- offline downloads ----
    /** The watermark image the players lay over downloaded videos, when the organisation sets one. */
    @Expose @SerializedName("isWatermarkImg") var isWatermarkImg: String? = null
    @Expose @SerializedName("isNotificationPanel") var isNotificationPanel: Int? = null
    @Expose @SerializedName("isInternational") var isInternational: Int? = null
    @Expose @SerializedName("isContactMasked") var isContactMasked: Int? = null
    @Expose @SerializedName("isPaymentEnabled") var isPaymentEnabled: Int? = null
    @Expose @SerializedName("isAnalyticsEnabled") var isAnalyticsEnabled: Int? = null
    @Expose @SerializedName("isFeatureEnabled") var isFeatureEnabled: Int? = null
    // ---- recharge ----
    @Expose @SerializedName("helpAndSupport") var helpAndSupport: HelpAndSupport? = null
    /**
     * These two are Boolean rather than Int, so their JSON values are true or false, not 1 or 0.
     */
    @Expose @SerializedName("isSmsCostEnabled") var isSmsCostEnabled: Boolean? = null
    @Expose @SerializedName("isWalletEnabled") var isWalletEnabled: Boolean? = null

    // ---- coins ----
    @Expose @SerializedName("isCoinRedeemEnabled") var isCoinRedeemEnabled: Int? = null
    @Expose @SerializedName("hideSupport") var hideSupport: Int? = null

    /**
     * The only way to read apkURL from outside, since the field is private. It returns null when
     * the key was absent.
     */
    fun getApkURL() = apkURL

    // ---- live room ----
    /** 1 when students are asked the organisation's survey after a live class. */
    @Expose @SerializedName("liveClassSurveyEnabled") var liveClassSurveyEnabled: Int? = null

    // ---- profiles ----
    @Expose @SerializedName("countryISO") var countryISO: String? = null
    /**
     * A pattern kept as a String. It is not compiled here, so a bad pattern fails only where it is
     * used.
     */
    @Expose @SerializedName("mobileRegex") var mobileRegex: String? = null
    /**
     * Non-null with a default of 1, which is kept when the key is absent, for the same reason as
     * buildType.
     */
    @Expose @SerializedName("saveUserInfoType") var saveUserInfoType: Int = 1
    // ---- live classes ----
    /** Whether live classes for courses run on the organisation's live services. */
    @Expose @SerializedName("mmServiceEnabledOnCourses") var mmServiceEnabledOnCourses: Int? = null
    /** The watermark image laid over the live stream. */
    @Expose @SerializedName("waterMarkUrl") var waterMarkUrl: String? = null
    /** Where the organisation sends users for help. */
    class HelpAndSupport {
        /**
         * Parsed into a DeeplinkModel and null when the key is absent. Both this field and the
         * helpAndSupport object holding it are nullable, so a reader checks two levels before
         * following it.
         */
        @Expose @SerializedName("deeplink") var deeplink: DeeplinkModel? = null
    }
}
