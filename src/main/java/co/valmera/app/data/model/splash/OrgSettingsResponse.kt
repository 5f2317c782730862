/*
 * Models the organisation settings payload that Gson reads from the server: an envelope whose
 * "data" key holds a nested OrgSettings object. Each property is bound to its JSON key by
 * @SerializedName, so a Kotlin name may differ from its wire key. Properties with initializers
 * keep those values when the key is absent, because Gson can build the class through its
 * no-argument constructor. Nullable properties without a default stay null in that case. The two
 * toString overrides nest, so printing the response also prints the settings.
 */
package co.valmera.app.data.model.splash

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import utils.AppConstants

/**
 * data stays null when the response carries no "data" key, so readers must null-check it before
 * reaching any setting.
 */
class OrgSettingsResponse : BaseResponseModel() {

    @Expose
    @SerializedName("data")
    var data: OrgSettings? = null

    class OrgSettings {
        /**
         * Nullable with no default, so null means the server did not send the key. The flag fields
         * further down instead fall back to a fixed value.
         */
        @Expose
        @SerializedName("downloadCity")
        var downloadCity: String? = null

        @Expose
        @SerializedName("saveUserInfoType")
        var saveUserInfoType: Int? = null

        @Expose
        @SerializedName("isSecondaryVisible")
        var isSecondaryVisible: Int? = null

        @Expose
        @SerializedName("deviceCountry")
        var deviceCountry: String? = null

        @Expose
        @SerializedName("deviceTimeZone")
        var deviceTimeZone: String? = null

        /**
         * A non-null Int with default 0, so a missing key reads as 0 rather than null.
         */
        @Expose
        @SerializedName("loginType")
        var loginType = 0

        @Expose
        @SerializedName("isRetryViaCallEnabled")
        var isRetryViaCallEnabled = AppConstants.FlagValue.NO.value

        @Expose
        @SerializedName("isMobileVerificationRequired")
        var isMobileVerificationRequired = AppConstants.FlagValue.NO.value

        @Expose
        @SerializedName("showAlternateOption")
        var toShowAlternateOption = AppConstants.FlagValue.NO.value

        /**
         * Unlike most flags here, this one and isManualOTP default to YES, so an absent key turns
         * the feature on.
         */
        @Expose
        @SerializedName("isParentLoginAvailable")
        var isParentLoginAvailable = AppConstants.FlagValue.YES.value

        @Expose
        @SerializedName("isManualOTP")
        var isManualOTP = AppConstants.FlagValue.YES.value

        @Expose
        @SerializedName("guestLoginEnabled")
        var guestLoginEnabled = AppConstants.FlagValue.NO.value

        @Expose
        @SerializedName("notificationsEnabledForGuest")
        var notificationsEnabledForGuest = AppConstants.FlagValue.NO.value

        @Expose
        @SerializedName("isEmailRequired")
        var isEmailRequired = AppConstants.FlagValue.NO.value

        @Expose
        @SerializedName("isTruecallerEnabled")
        var isTruecallerEnabled = AppConstants.FlagValue.NO.value

        @Expose
        @SerializedName("renderUIForOTPLess")
        var renderUIForOTPLess = AppConstants.FlagValue.NO.value

        /**
         * A plain Boolean rather than a FlagValue, read from a JSON boolean. An absent key leaves
         * it true.
         */
        @Expose
        @SerializedName("safetyNetRetryEnabled")
        var safetyNetRetryEnabled = true

        @Expose
        @SerializedName("loginText")
        var loginText: String? = null

        @Expose
        @SerializedName("otpHeading")
        var otpHeading: String? = null

        @Expose
        @SerializedName("otpDescriptionForEmail")
        var otpDescriptionForEmail: String? = null

        @Expose
        @SerializedName("otpDescriptionForMobile")
        var otpDescriptionForMobile: String? = null

        @Expose
        @SerializedName("isInternational")
        var isInternational = AppConstants.FlagValue.NO.value

        /**
         * countryCode falls back to "IN" and defaultLanguage to "en" when the server omits them.
         */
        @Expose
        @SerializedName("countryCode")
        var countryCode = "IN"

        @Expose
        @SerializedName("defaultLanguage")
        var defaultLanguage = "en"

        @Expose
        @SerializedName("retryOtpCount")
        var retryOtpCount = AppConstants.FlagValue.NO.value

        @Expose
        @SerializedName("isSingleImageEnabled")
        var isSingleImageEnabled = AppConstants.FlagValue.NO.value

        @Expose
        @SerializedName("countryISO")
        var countryISO: String? = null

        /**
         * An absent key reads as false.
         */
        @Expose
        @SerializedName("creditsExhausted")
        var creditsExhausted = false

        @Expose
        @SerializedName("dateTimeStamp")
        var dateTimeStamp: String? = null

        @Expose
        @SerializedName("mobileRegex")
        var mobileRegex: String? = null

        @Expose
        @SerializedName("timeFormat")
        var timeFormat: String? = null

        // ---- live classes ----
        /** Whether a class may be held for several courses at once, with an end time. */
        @Expose
        @SerializedName("isMultipleLiveClassEnabled")
        var isMultipleLiveClassEnabled: Int? = null

        /**
         * Lists only some of the properties. The Truecaller, OTP-less, SafetyNet, login and OTP
         * text, retry count, single image, credits, timestamp, time format and live class fields
         * are left out. countryCode, defaultLanguage, countryISO and mobileRegex are wrapped in
         * quotes, so a null one prints as 'null'.
         */
        override fun toString(): String {
            return "OrgSettings(downloadCity=$downloadCity,saveUserInfoType=$saveUserInfoType,isSecondaryVisible=$isSecondaryVisible " +
                    ",deviceCountry=$deviceCountry, deviceTimeZone=$deviceTimeZone, loginType=$loginType, isRetryViaCallEnabled=$isRetryViaCallEnabled, " +
                    "isMobileVerificationRequired=$isMobileVerificationRequired, toShowAlternateOption=$toShowAlternateOption, isParentLoginAvailable=$isParentLoginAvailable" +
                    ", isManualOTP=$isManualOTP, guestLoginEnabled=$guestLoginEnabled, notificationsEnabledForGuest=$notificationsEnabledForGuest, " +
                    "isEmailRequired=$isEmailRequired, isInternational=$isInternational, countryCode='$countryCode', defaultLanguage='$defaultLanguage'" +
                    ", countryISO='$countryISO', mobileRegex='$mobileRegex')"
        }
    }

    /**
     * Prints data through OrgSettings.toString, or "data=null" when the key was absent.
     */
    override fun toString(): String {
        return "OrgSettingsResponse(data=$data)"
    }
}
