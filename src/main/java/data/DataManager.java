/*
 * Wraps three SharedPreferences files and the Retrofit ApiService behind the one object presenters
 * use for every stored value and server call. Most typed getters and setters go through put,
 * getInt and getString on the session file, so a logout that clears that file resets them to their
 * defaults. Saved credentials, offline records and permission answers live in a separate data file
 * that survives the logout. Server methods pass their arguments to api(), which rebuilds the
 * ApiService whenever the configured base URL changes. They return the Observable or Call
 * unchanged, for the caller to subscribe to or execute.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;
import co.valmera.app.data.model.base.AuthTokenModel;
import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.events.EventsResponseModel;
import co.valmera.app.data.model.home.HomeDataResponse;
import co.valmera.app.data.model.home.InAppRoadblockResponseModel;
import co.valmera.app.data.model.tabs.BottomTabsResponse;
import co.valmera.app.data.model.base.NameId;
import co.valmera.app.data.model.gradingSetting.GradingSetting;
import co.valmera.app.data.model.base.BlockedPackagesModel;
import co.valmera.app.data.model.base.DataResponse;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.model.batch.list.BatchBaseListModel;
import co.valmera.app.data.model.batch.list.BatchListModel;
import co.valmera.app.data.model.batch.list.BatchStudentsModel;
import co.valmera.app.data.model.batch.list.ResourceStatusModel;
import co.valmera.app.data.model.batch.list.TotalBatchesModel;
import co.valmera.app.data.model.batch.overview.TimingsResponse;
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings;
import co.valmera.app.data.model.batchV2.BatchesListingModel;
import co.valmera.app.data.model.caretaker.GetTutorsModel;
import co.valmera.app.data.model.chatV2.CategoryResponseModel;
import co.valmera.app.data.model.counselling.CounsellingModel;
import co.valmera.app.data.model.credit.CreditHistoryModel;
import co.valmera.app.data.model.credit.CreditInfo;
import co.valmera.app.data.model.credit.RechargeHeaderData;
import co.valmera.app.data.model.enquiry.Enquiry;
import co.valmera.app.data.model.enquiry.EnquiryListActivityModel;
import co.valmera.app.data.model.events.EventResponseModel;
import co.valmera.app.data.model.grow.posters.PosterItemModel;
import co.valmera.app.data.model.homework.AssignmentDetailResponse;
import co.valmera.app.data.model.homework.AssignmentStudentDetailResponse;
import co.valmera.app.data.model.homework.AssignmentStudentsResponse;
import co.valmera.app.data.model.jwplayer.HelpVideoData;
import co.valmera.app.data.model.jwplayer.SubscriberData;
import co.valmera.app.data.model.leaderboard.LeaderboardResponse;
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel;
import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse;
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse;
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails;
import co.valmera.app.data.model.login_signup_otp.UserDetailsResponse;
import co.valmera.app.data.model.login_signup_otp.VerifyOtpResponse;
import co.valmera.app.data.model.notifications.NotificationRecipientsModel;
import co.valmera.app.data.model.notifications.NotificationResponse;
import co.valmera.app.data.model.notifications.landing.LandingScreenResponseModel;
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse;
import co.valmera.app.data.model.payments.ezcredit.EzCreditScheme;
import co.valmera.app.data.model.payments.settings.FeeSettings;
import co.valmera.app.data.model.payments.settings.FeeSettingsModel;
import co.valmera.app.data.model.payments.structure.FeeStructure;
import co.valmera.app.data.model.payments.structure.FeeStructureModel;
import co.valmera.app.data.model.payments.transactions.FeeTransaction;
import co.valmera.app.data.model.s3Upload.UploadResponseModel;
import co.valmera.app.data.model.sms.SmsDetailsModel;
import co.valmera.app.data.model.splash.OrgSettingsResponse;
import co.valmera.app.data.model.user.DeleteUserApiModel;
import co.valmera.app.data.model.wallet.PaymentOrderModel;
import co.valmera.app.data.model.wallet.TransactionHistory;
import co.valmera.app.data.model.wallet.WalletBalanceModel;
import co.valmera.app.data.model.zoomAuth.ZoomAuthResponse;
import co.valmera.app.data.model.zoomAuth.ZoomSessionResponse;
import co.valmera.app.data.network.ApiService;
import co.valmera.app.data.network.retrofit.RxErrorHandlingCallAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import config.AppConfig;
import i8.EnvironmentManager;
import io.reactivex.Observable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import utils.AppConstants;






/**
 * The app's one source of data: the session and settings in shared preferences, the server
 * through Retrofit at the base URL of the environment settings.
 */
public class DataManager {
    /**
     * The session file, which put, getInt and getString all use. clearUserPreferences empties it,
     * so any value stored here ends with the login.
     */
    private final SharedPreferences session;
    /**
     * Written only by the cached-user setters and emptied only by clearCachedData.
     */
    private final SharedPreferences cache;
    /**
     * The data file, which survives clearUserPreferences. It holds saved credentials, offline and
     * download records, and permission answers; only clearAllData empties it.
     */
    private final SharedPreferences data;
    /**
     * One shared instance, used for the JSON this class keeps in preferences. Gson instances can
     * be shared across threads.
     */
    private final Gson gson = new Gson();
    /**
     * Built on first use by api() and replaced when the base URL changes.
     */
    private ApiService api;
    /**
     * The base URL that api was built for; api() compares it with the configured URL on every
     * call.
     */
    private String apiBaseUrl;

    /**
     * getSharedPreferences returns the same instance for a name within a process, so opening the
     * three files here is cheap even if DataManager is created more than once.
     */
    public DataManager(Context context, EnvironmentManager environmentManager) {
        session = context.getSharedPreferences("valmera_session", Context.MODE_PRIVATE);
        cache = context.getSharedPreferences("valmera_cache", Context.MODE_PRIVATE);
        data = context.getSharedPreferences("valmera_data", Context.MODE_PRIVATE);
    }

    /** The server API at the current base URL; built again when the settings change it. */
    public synchronized ApiService api() {
        // The base URL is read on every call, so a changed setting takes effect on the next server
        // method without a restart.
        String baseUrl = AppConfig.INSTANCE.getBaseUrl();
        // Example: the first call finds api null and builds it. A later call builds again only
        // when the configured URL differs from apiBaseUrl.
        if (api == null || !baseUrl.equals(apiBaseUrl)) {
            // Every rebuild creates a new client, with 30-second connect and read timeouts.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            // Retrofit rejects a base URL that does not end in a slash with
            // IllegalArgumentException. The Gson converter here makes its own Gson and does not
            // use the gson field.
            api = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(new RxErrorHandlingCallAdapterFactory())
                    .build()
                    .create(ApiService.class);
            // Recorded only after the build succeeds, so a build that throws is tried again on the
            // next call.
            apiBaseUrl = baseUrl;
        }
        // Each server method calls api() when it runs, so the URL is fixed at that moment. An
        // Observable made before a URL change keeps the old service.
        return api;
    }

    // ---- preferences ----
    private void put(String key, Object value) {
        // One editor per value. Callers that set many values each queue a separate apply.
        SharedPreferences.Editor editor = session.edit();
        // A null value removes the key, so the getters fall back to their defaults;
        // setUserId(null), for example, makes getUserId return -1. Types other than the four
        // checked ones are stored as their toString text.
        if (value == null) editor.remove(key);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, value.toString());
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after a put already sees the new value.
        editor.apply();
    }

    /**
     * SharedPreferences throws ClassCastException when the key holds a different type. A key must
     * therefore be written with an Integer for this to read it.
     */
    private int getInt(String key, int fallback) {
        return session.getInt(key, fallback);
    }

    /**
     * Returns null when the key was never stored or was removed by a null put.
     */
    private String getString(String key) {
        return session.getString(key, null);
    }

    // ---- session ----
    public String getAccessToken() {
        // Null when no token is stored. clearUserPreferences removes it along with the rest of the
        // session.
        return getString("accessToken");
    }

    public void setAccessToken(String token) {
        put("accessToken", token);
    }

    /**
     * getAuthToken and getRequestToken both return the same stored access token.
     */
    public String getAuthToken() {
        return getAccessToken();
    }

    public String getRequestToken() {
        return getAccessToken();
    }

    public String getRefreshToken() {
        return getString("refreshToken");
    }

    public void setRefreshToken(String token) {
        put("refreshToken", token);
    }

    /**
     * A Long goes through putLong; a null removes the expiry.
     */
    public void setTokenExpiryTime(Long time) {
        put("tokenExpiryTime", time);
    }

    /**
     * Falls back to the logged-out mode's type when nothing is stored.
     */
    public int getLoginMode() {
        return getInt("loginMode", AppConstants.LoginMode.MODE_LOGGED_OUT.getType());
    }

    public void setLoginMode(AppConstants.LoginMode mode) {
        put("loginMode", mode.getType());
    }

    public int getUserId() {
        return getInt("userId", -1);
    }

    public void setUserId(Integer id) {
        put("userId", id);
    }

    public int getPrimaryUserId() {
        return getInt("primaryUserId", -1);
    }

    public void setPrimaryUserId(Integer id) {
        put("primaryUserId", id);
    }

    /**
     * Written by restoreDeviceData; -1 when it has not run since the session was last cleared.
     */
    public int getSavedUserId() {
        return getInt("savedUserId", -1);
    }

    public int getLastLoggedInUserId() {
        return getInt("lastLoggedInUserId", -1);
    }

    public void setLastLoggedInUserId(int id) {
        put("lastLoggedInUserId", id);
    }

    /**
     * Returns -1 when no type is stored, and getRole and getTeacherFlag inherit that.
     */
    public int getUserType() {
        return getInt("userType", -1);
    }

    public void setUserType(Integer type) {
        put("userType", type);
    }

    /** The signed-in user's role is their user type. */
    public int getRole() {
        return getUserType();
    }

    /**
     * Returns 1 when the stored type equals the tutor value and 0 for any other stored type or for
     * none.
     */
    public Integer getTeacherFlag() {
        return getUserType() == AppConstants.UserType2.TUTOR.getValue() ? 1 : 0;
    }

    public String getUserName() {
        return getString("userName");
    }

    public void setUserName(String name) {
        put("userName", name);
    }

    public String getDisplayName() {
        return getString("displayName");
    }

    public void setDisplayName(String name) {
        put("displayName", name);
    }

    public String getUserEmail() {
        return getString("userEmail");
    }

    public void setUserEmail(String email) {
        put("userEmail", email);
    }

    public String getUserMobile() {
        return getString("userMobile");
    }

    public void setUserMobile(String mobile) {
        put("userMobile", mobile);
    }

    public String getProfileImageUrl() {
        return getString("profileImageUrl");
    }

    public void setProfileImageUrl(String url) {
        put("profileImageUrl", url);
    }

    public void setUserImageUrl(String url) {
        put("userImageUrl", url);
    }

    public void setUserDob(String dob) {
        put("userDob", dob);
    }

    public void setUserBio(String bio) {
        put("userBio", bio);
    }

    public void setUserCreatedDate(String date) {
        put("userCreatedDate", date);
    }

    public void setIsRenewalPending(Integer value) {
        put("isRenewalPending", value);
    }

    public void setIsSubAdmin(Integer value) {
        put("isSubAdmin", value);
    }

    public void setDiySubadmin(Integer value) {
        put("diySubadmin", value);
    }

    public void setBatchFullPermission(Integer value) {
        put("batchFullPermission", value);
    }

    public void setCourseFullPermission(Integer value) {
        put("courseFullPermission", value);
    }

    public void setFreeMaterialEnabled(Integer value) {
        put("freeMaterialEnabled", value);
    }

    public void setIsDiySubAdminSettingEnabled(Integer value) {
        put("isDiySubAdminSettingEnabled", value);
    }

    public void setIsDiySubAdminPremiumStatus(Integer value) {
        put("isDiySubAdminPremiumStatus", value);
    }

    public void setSmsSettings(Integer value) {
        put("smsSettings", value);
    }

    public void setEmailSettings(Integer value) {
        put("emailSettings", value);
    }

    public void setNotificationSettings(Integer value) {
        put("notificationSettings", value);
    }

    public void setGuestId(Integer id) {
        put("guestId", id);
    }

    public void setFcmToken(String token) {
        put("fcmToken", token);
    }

    // ---- tutor, student, parent ----
    public void setTutorId(Integer id) {
        put("tutorId", id);
    }

    public void setPremiumExpiry(String expiry) {
        put("premiumExpiry", expiry);
    }

    public void setPremiumStatus(Integer status) {
        put("premiumStatus", status);
    }

    /** The premium type doubles as the plan type ("premium", "faculty", ...). */
    public void setPremiumType(String type) {
        put("premiumType", type);
    }

    public String getPlanType() {
        return getString("premiumType");
    }

    public void setIsCaretaker(Integer value) {
        put("isCaretaker", value);
    }

    public void setCaretakerChatPermission(Integer value) {
        put("caretakerChatPermission", value);
    }

    public void setCaretakerTutorId(Integer id) {
        put("caretakerTutorId", id);
    }

    public void setUpgradeToProJson(String json) {
        put("upgradeToProJson", json);
    }

    public void setTax(Float tax) {
        put("tax", tax);
    }

    public void setStudentId(Integer id) {
        put("studentId", id);
    }

    public void setParentsJson(String json) {
        put("parentsJson", json);
    }

    public void setParentId(Integer id) {
        put("parentId", id);
    }

    public String getChildrenJson() {
        return getString("childrenJson");
    }

    public void setChildrenJson(String json) {
        put("childrenJson", json);
    }

    public int getSelectedStudentId() {
        return getInt("selectedStudentId", -1);
    }

    public void setSelectedStudentId(Integer id) {
        put("selectedStudentId", id);
    }

    public String getStudentName() {
        return getString("studentName");
    }

    public String getStudentCode() {
        return getString("studentCode");
    }

    public String getInstituteId() {
        return getString("instituteId");
    }

    public String getImageUrl() {
        return getString("imageUrl");
    }

    public int getZoomSessionId() {
        return getInt("zoomSessionId", -1);
    }

    public void setZoomSessionId(Integer id) {
        put("zoomSessionId", id);
    }

    /**
     * Stored as a Boolean through put, so it is read with getBoolean; getInt on this key would
     * throw.
     */
    public boolean isSignUpClicked() {
        return session.getBoolean("signUpClicked", false);
    }

    public void setSignUpClicked(boolean clicked) {
        put("signUpClicked", clicked);
    }

    /**
     * Kept in the data file, so the saved username outlives clearUserPreferences.
     */
    public String getSavedUsername() {
        return data.getString("savedUsername", null);
    }

    public void setSavedUsername(String username) {
        data.edit().putString("savedUsername", username).apply();
    }

    public void setSavedPassword(String password) {
        data.edit().putString("savedPassword", password).apply();
    }

    // ---- organisation ----
    /** The organisation's login settings, as last fetched. */
    public OrgSettingsResponse getOrgSettingsResponse() {
        // Returns null when nothing is stored; otherwise the stored JSON is parsed anew on each
        // call.
        String json = getString("orgSettingsResponse");
        return json == null ? null : gson.fromJson(json, OrgSettingsResponse.class);
    }

    public void setOrgSettingsResponse(OrgSettingsResponse response) {
        // gson.toJson(null) gives the text "null", which reads back as null, so a null response
        // round-trips.
        put("orgSettingsResponse", gson.toJson(response));
    }

    public String getOrgDetailsJson() {
        return getString("orgDetailsJson");
    }

    public void setOrgDetailsJson(String json) {
        put("orgDetailsJson", json);
    }

    /**
     * Parses the stored details on every call; a null or empty JSON string gives null. The flag
     * readers below all go through it.
     */
    private OrganizationDetails orgDetails() {
        String json = getOrgDetailsJson();
        return json == null || json.isEmpty() ? null : gson.fromJson(json, OrganizationDetails.class);
    }

    /** The organisation switches analytics on in its settings. */
    public boolean isAnalyticsEnabled() {
        OrganizationDetails details = orgDetails();
        // Comparing from Integer.valueOf(1) copes with a null flag. Missing details, a null flag
        // or any value other than 1 all give false.
        return details != null && Integer.valueOf(1).equals(details.isAnalyticsEnabled());
    }

    /**
     * CouponCreatePresenter turns this into its features value: 1 when true, 0 otherwise.
     */
    public boolean isFeatureEnabled() {
        OrganizationDetails details = orgDetails();
        return details != null && Integer.valueOf(1).equals(details.isFeatureEnabled());
    }

    public ArrayList<HelpVideoData> getHelpVideos() {
        // The TypeToken keeps the generic element type, so Gson builds HelpVideoData objects
        // rather than maps.
        Type type = new TypeToken<ArrayList<HelpVideoData>>() { }.getType();
        // Gson returns null for a null string, so this returns null until setHelpVideos has stored
        // a list.
        return gson.fromJson(getString("helpVideos"), type);
    }

    public void setHelpVideos(ArrayList<HelpVideoData> videos) {
        put("helpVideos", gson.toJson(videos));
    }

    /**
     * Read back by getIsVoiceNotes, which defaults to 0.
     */
    public void setIsVoiceNotes(Integer value) { put("isVoiceNotes", value); }
    /**
     * Read back by getIsNotificationPanel, which defaults to 0.
     */
    public void setIsNotificationPanel(Integer value) { put("isNotificationPanel", value); }
    public void setIsStoreEnabled(Integer value) { put("isStoreEnabled", value); }
    public void setIsGroupStudyEnabled(Integer value) { put("isGroupStudyEnabled", value); }
    public void setYoutubeKey(String value) { put("youtubeKey", value); }
    public void setIsWatermarkActive(Integer value) { put("isWatermarkActive", value); }
    public void setIsWebSocketEnabled(Integer value) { put("isWebSocketEnabled", value); }
    public void setFacebookAppId(String value) { put("facebookAppId", value); }
    public void setFacebookClientToken(String value) { put("facebookClientToken", value); }
    public void setTotalStudents(Integer value) { put("totalStudents", value); }
    public void setOrgCreatedDate(String value) { put("orgCreatedDate", value); }
    public void setTotalSignedUp(Integer value) { put("totalSignedUp", value); }
    public void setTotalStudyMaterial(Integer value) { put("totalStudyMaterial", value); }
    public void setAppUsageStartDate(String value) { put("appUsageStartDate", value); }
    public void setYoutubeHtml(String value) { put("youtubeHtml", value); }
    /**
     * Read back by getRestrictScreenCast, which defaults to the NO flag value.
     */
    public void setRestrictScreenCast(Integer value) { put("restrictScreenCast", value); }
    public void setCurrencySymbol(String value) { put("currencySymbol", value); }
    public void setIsInternationalFormat(Integer value) { put("isInternationalFormat", value); }
    public void setIsPostfix(Integer value) { put("isPostfix", value); }
    /**
     * getOrgLogoUrl reads this same key.
     */
    public void setAppIconUrl(String value) { put("appIconUrl", value); }
    /** The organisation's logo: its app icon, as the org details sync stores it. */
    public String getOrgLogoUrl() { return getString("appIconUrl"); }
    public void setOrgName(String value) { put("orgName", value); }
    public void setContactUsJson(String value) { put("contactUsJson", value); }
    public void setSendSmsEnabled(Integer value) { put("sendSmsEnabled", value); }
    public void setIsNewStoreUI(Integer value) { put("isNewStoreUI", value); }
    public void setNewLoader(Integer value) { put("newLoader", value); }
    public void setIsWebStoreEnabled(Integer value) { put("isWebStoreEnabled", value); }
    public void setWebStoreUrl(String value) { put("webStoreUrl", value); }
    public void setOrgAppColor(String value) { put("orgAppColor", value); }
    public void setImgMarketing(String value) { put("imgMarketing", value); }
    public void setIsDiy(Integer value) { put("isDiy", value); }
    /**
     * Stored with putBoolean, so only getBoolean can read this key; getInt would throw
     * ClassCastException.
     */
    public void setIsCustomBuild(Boolean value) { put("isCustomBuild", value); }
    public void setIsActiveSubscriber(Integer value) { put("isActiveSubscriber", value); }
    public void setIsGenericShare(Integer value) { put("isGenericShare", value); }
    /**
     * isLiveEnabled does not read this key; it takes the flag from the stored organisation details
     * JSON.
     */
    public void setNewLiveServiceEnabled(Integer value) { put("newLiveServiceEnabled", value); }
    /**
     * getClearDataOnLogout reads this key.
     */
    public void setOfflineDeletionOnLogout(Integer value) { put("offlineDeletionOnLogout", value); }
    /**
     * getSyncInterval reads this key and turns hours into milliseconds.
     */
    public void setOfflineCheckMaxHours(Integer value) { put("offlineCheckMaxHours", value); }
    public void setCanAssignLiveClass(Integer value) { put("canAssignLiveClass", value); }
    public void setIsCourseMultipleValidityEnabled(Integer value) { put("isCourseMultipleValidityEnabled", value); }
    public void setAllowExceedsCapabilitiesExo(Integer value) { put("allowExceedsCapabilitiesExo", value); }
    public void setCountryCode(String value) { put("countryCode", value); }
    public void setDefaultLanguage(String value) { put("defaultLanguage", value); }
    public void setIsBatchesEnabled(Integer value) { put("isBatchesEnabled", value); }
    public void setIsEnquiryEnabled(Integer value) { put("isEnquiryEnabled", value); }
    public void setLatestApkVersion(Integer value) { put("latestApkVersion", value); }
    public void setApkUrl(String value) { put("apkUrl", value); }
    public void setIsForceUpdateApkEnabled(Integer value) { put("isForceUpdateApkEnabled", value); }
    public void setIsPdfWatermarkEnabled(Integer value) { put("isPdfWatermarkEnabled", value); }
    public void setZSignature(String value) { put("zSignature", value); }
    public void setInitSocketOnLoad(Integer value) { put("initSocketOnLoad", value); }
    public void setNewLiveArch(Integer value) { put("newLiveArch", value); }

    /** 1 when the organisation deletes offline data on logout. */
    public Integer getClearDataOnLogout() {
        // Returns 0 when the key is missing, for example after clearUserPreferences.
        return getInt("offlineDeletionOnLogout", 0);
    }

    // ---- offline content and caches ----
    public long getOfflineDeletionStartTime() {
        // Returns 0 until a start time has been stored.
        return session.getLong("offlineDeletionStartTime", 0L);
    }

    public void setOfflineDeletionStartTime(long time) {
        put("offlineDeletionStartTime", time);
    }

    /**
     * Reads the data file, with an empty JSON array as the default. A stored literal null also
     * ends as an empty list. The list is new on each call, so changes to it are not saved.
     */
    private List<SubscriberData> offlineContent() {
        Type type = new TypeToken<ArrayList<SubscriberData>>() { }.getType();
        List<SubscriberData> list = gson.fromJson(data.getString("offlineContent", "[]"), type);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Parses the whole stored list only to count it.
     */
    public long getOfflineContentCount() {
        return offlineContent().size();
    }

    public Observable<List<SubscriberData>> getOfflineContentList() {
        // fromCallable reads the preferences when the Observable is subscribed, not when this
        // method is called. A Gson failure reaches the subscriber's onError.
        return Observable.fromCallable(this::offlineContent);
    }

    public void setCachedUserMap(HashMap<String, String> map) {
        // The map is stored as JSON in the cache file, so clearCachedData removes it.
        cache.edit().putString("cachedUserMap", gson.toJson(map)).apply();
    }

    public void setStoredUserData(String json) {
        cache.edit().putString("storedUserData", json).apply();
    }

    public void setStoredUserExtras(String json) {
        cache.edit().putString("storedUserExtras", json).apply();
    }

    /**
     * Empties only the cache file; the session and data files are untouched.
     */
    public void clearCachedData() {
        cache.edit().clear().apply();
    }

    public Map<String, Boolean> getPermissionStatusMap() {
        Type type = new TypeToken<HashMap<String, Boolean>>() { }.getType();
        // Returns null when no map has been stored, since Gson returns null for a null string.
        return gson.fromJson(data.getString("permissionStatusMap", null), type);
    }

    public void setPermissionStatusMap(Map<String, Boolean> map) {
        data.edit().putString("permissionStatusMap", gson.toJson(map)).apply();
    }

    /** Clears the signed-in session. */
    public void clearUserPreferences() {
        // Empties only the session file. Saved credentials, offline records and the cache survive.
        session.edit().clear().apply();
    }

    /** Clears the app's stored data: offline records and permission answers. */
    public void clearAllData() {
        // Empties only the data file, including the saved username, offline records, downloaded
        // content and permission answers.
        data.edit().clear().apply();
    }

    /** Writes back the device's values that outlive a logout. */
    public void restoreDeviceData(String fcmToken, String studentCode, String instituteId, String studentName,
                                  String imageUrl, int savedUserId) {
        put("userName", fcmToken);
        put("studentCode", studentCode);
        put("instituteId", instituteId);
        put("studentName", studentName);
        put("imageUrl", imageUrl);
        // All six values go to the session file, so a later clearUserPreferences removes them
        // again; savedUserId goes in as an Integer that getSavedUserId can read.
        put("savedUserId", savedUserId);
    }

    // ---- server ----
    public Observable<AuthTokenModel> refreshAuthToken(JsonObject body) {
        // The Observable form of the token refresh; the next method is the blocking Call form.
        return api().refreshAuthToken(body);
    }

    public Call<AuthTokenModel> refreshAuthToken(Map<String, Object> body) {
        // The Call form runs when executed. execute() blocks, and Android refuses network work on
        // the main thread.
        return api().refreshAuthTokenCall(body);
    }

    /**
     * Takes no access token, so it can run before anyone signs in.
     */
    public Observable<OrgSettingsResponse> fetchOrgSettings(String deviceId, String timeZone) {
        return api().fetchOrgSettings(deviceId, timeZone);
    }

    public Observable<GenerateOtpResponse> generateOtp(JsonObject body) {
        return api().generateOtp(body);
    }

    public Observable<VerifyOtpResponse> verifyOtp(JsonObject body) {
        return api().verifyOtp(body);
    }

    // ---- sign-up ----
    /** Creates the user a new contact signs up as; the answer carries the new session. */
    public Observable<VerifyOtpResponse> signUp(JsonObject body) {
        // Like verifyOtp, this takes no access token, since the caller has no session yet.
        return api().signUp(body);
    }

    public int getOrgId() {
        // Goes through String.valueOf and parseInt, so a configured id that is not a whole number
        // throws NumberFormatException.
        return Integer.parseInt(String.valueOf(config.AppConfig.INSTANCE.getOrgId()));
    }

    /** A deeplink kept to open once the user is signed in; none unless one was stored. */
    public String getDeeplinkUrl() {
        return getString("deeplinkUrl");
    }

    public Observable<OrgDetailsResponse> fetchOrgDetails(String token) {
        return api().fetchOrgDetails(token);
    }

    public Observable<UserDetailsResponse> fetchUserDetails(String token) {
        return api().fetchUserDetails(token);
    }

    public Observable<FeeSettingsModel> fetchFeeSettings(String token, Integer tutorId) {
        return api().fetchFeeSettings(token, tutorId);
    }

    public Observable<CreateLeadResponse> createLead(String token, JsonObject body) {
        return api().createLead(token, body);
    }

    public Observable<ZoomSessionResponse> fetchZoomSession(String token, String name, String imageUrl, JsonObject body) {
        return api().fetchZoomSession(token, name, imageUrl, body);
    }

    public Observable<ZoomAuthResponse> fetchZoomAuthAccess(String token, String body) {
        return api().fetchZoomAuthAccess(token, body);
    }

    public Observable<ZoomSessionResponse> fetchZoomEntityData(String token, String name, String imageUrl, JsonObject body) {
        return api().fetchZoomEntityData(token, name, imageUrl, body);
    }

    public Observable<BlockedPackagesModel> fetchBlockedPackages(String token) {
        return api().fetchBlockedPackages(token);
    }

    public Observable<BaseResponseModel> registerDeviceToken(String token, JsonObject body) {
        return api().registerDeviceToken(token, body);
    }

    public Observable<BaseResponseModel> trackDeeplink(String token, JsonObject body) {
        return api().trackDeeplink(token, body);
    }

    /** Sends the offline watch records to the server; on success they are dropped here. */
    public boolean syncOfflineContent(List<SubscriberData> list) throws java.io.IOException {
        // execute() blocks the calling thread. A network failure throws IOException and the
        // records stay stored; a non-success status returns false and also keeps them.
        boolean ok = api().syncContent(getAccessToken(), list).execute().isSuccessful();
        // Removes the whole stored list, whatever list was passed in. The next offlineContent read
        // then returns an empty list.
        if (ok) data.edit().remove("offlineContent").apply();
        return ok;
    }

    // ---- secure video player ----
    public int getRestrictScreenCast() {
        // Returns the NO flag value when the organisation's setting has not been stored.
        return getInt("restrictScreenCast", AppConstants.FlagValue.NO.getValue());
    }

    public Observable<BaseResponseModel> postWatchedDuration(String token, JsonObject body) {
        return api().postWatchedDuration(token, body);
    }

    // ---- homework review ----
    public int getIsVoiceNotes() { return getInt("isVoiceNotes", 0); }

    public Observable<AssignmentDetailResponse> fetchHomeworkDetails(String token, int homeworkId, String batchCode) {
        return api().fetchHomeworkDetails(token, homeworkId, batchCode);
    }

    /**
     * skip and limit page the students, and query and status narrow them, all as the server
     * defines them.
     */
    public Observable<AssignmentStudentsResponse> fetchHomeworkStudents(String token, int homeworkId, int skip, int limit, String query, String status) {
        return api().fetchHomeworkStudents(token, homeworkId, skip, limit, query, status);
    }

    public Observable<BaseResponseModel> updateHomework(String token, int homeworkId, JsonObject body) {
        return api().updateHomework(token, homeworkId, body);
    }

    public Observable<BaseResponseModel> deleteHomework(String token, int homeworkId) {
        return api().deleteHomework(token, homeworkId);
    }

    public Observable<AssignmentStudentDetailResponse> fetchStudentHomework(String token, int homeworkId, int studentHwId) {
        return api().fetchStudentHomework(token, homeworkId, studentHwId);
    }

    public Observable<BaseResponseModel> updateStudentHomeworkStatus(String token, int homeworkId, int studentHwId, JsonObject body) {
        return api().updateStudentHomeworkStatus(token, homeworkId, studentHwId, body);
    }

    public Observable<JsonObject> uploadFile(String token, JsonObject body) {
        return api().uploadFile(token, body);
    }

    // ---- batch class schedule ----
    public int getTutorId() {
        return getInt("tutorId", -1);
    }

    /** 1 when the organisation keeps a batch's schedule as separate classes, not weekly timings. */
    public int getIsClassBasedTiming() {
        // Returns 0 unless the session holds this flag.
        return getInt("isClassBasedTiming", 0);
    }

    public Observable<TimingsResponse> fetchBatchTimings(String token, int batchId, int day) {
        return api().fetchBatchTimings(token, batchId, day);
    }

    public Observable<BaseResponseModel> createClassTiming(String token, int batchId, JsonObject body) {
        return api().createClassTiming(token, batchId, body);
    }

    public Observable<BaseResponseModel> updateClassTiming(String token, int id, JsonObject body) {
        return api().updateClassTiming(token, id, body);
    }

    public Observable<BaseResponseModel> deleteTiming(String token, int id) {
        return api().deleteTiming(token, id);
    }

    // ---- batch announcements: preview, edit, delete ----
    public Observable<BaseResponseModel> editNotice(String token, int noticeId, JsonObject body) {
        return api().editNotice(token, noticeId, body);
    }

    public Observable<BaseResponseModel> deleteNotice(String token, int noticeId) {
        return api().deleteNotice(token, noticeId);
    }

    // ---- batch details ----
    /** Whether the organisation plans batch classes on a calendar. */
    public boolean isCalendarEnabled() {
        // Only a stored 1 counts; 0, any other value, or no value gives false.
        return getInt("isCalendarEnabled", 0) == 1;
    }

    public Observable<BatchListModel> fetchBatch(String token, String batchCode, String batchId) {
        return api().fetchBatch(token, batchCode, batchId);
    }

    public Observable<BatchTabsOrderSettings> fetchBatchTabsOrder(String token, String batchCode) {
        return api().fetchBatchTabsOrder(token, batchCode);
    }

    public Observable<ResourceStatusModel> fetchResourceStatus(String token, String batchCode, String key) {
        return api().fetchResourceStatus(token, batchCode, key);
    }

    public Observable<JsonObject> fetchBatchTabItems(String token, String batchCode, String tab) {
        return api().fetchBatchTabItems(token, batchCode, tab);
    }

    public Observable<BatchStudentsModel> fetchBatchStudents(String token, String batchCode, int active, String query) {
        return api().fetchBatchStudents(token, batchCode, active, query);
    }

    public Observable<BaseResponseModel> createBatchNotice(String token, String batchCode, JsonObject body) {
        return api().createBatchNotice(token, batchCode, body);
    }

    public Observable<BatchStudentsModel> fetchStudentRequests(String token, String batchCode) {
        return api().fetchStudentRequests(token, batchCode);
    }

    public Observable<BaseResponseModel> answerStudentRequest(String token, String batchCode, int studentId, String answer) {
        return api().answerStudentRequest(token, batchCode, studentId, answer);
    }

    public Observable<BatchStudentsModel> addBatchStudent(String token, String batchCode, JsonObject body) {
        return api().addBatchStudent(token, batchCode, body);
    }

    // ---- recharge ----
    /** A caretaker acts for a tutor's account. */
    public boolean isCaretaker() {
        // Only a stored 1 counts, as with isCalendarEnabled.
        return getInt("isCaretaker", 0) == 1;
    }

    public Observable<SmsDetailsModel> fetchSmsDetails(String token, String type) {
        return api().fetchSmsDetails(token, type);
    }

    public Observable<LiveStreamResponseModel> fetchLiveStreamDetails(String token) {
        return api().fetchLiveStreamDetails(token);
    }

    public Observable<RechargeHeaderData> fetchRechargeHeader(String token) {
        return api().fetchRechargeHeader(token);
    }

    public Observable<BaseResponseModel> recharge(String token, String type, JsonObject body) {
        return api().recharge(token, type, body);
    }

    public Observable<DataResponse<WalletBalanceModel>> fetchWalletBalance(String token) {
        return api().fetchWalletBalance(token);
    }

    public Observable<DataResponse<PaymentOrderModel>> createWalletOrder(String token, JsonObject body) {
        return api().createWalletOrder(token, body);
    }

    public Observable<DataResponse<PaymentOrderModel>> fetchOrderStatus(String token, String orderId) {
        return api().fetchOrderStatus(token, orderId);
    }

    public Observable<BaseResponseModel> payViaWallet(String token, JsonObject body) {
        return api().payViaWallet(token, body);
    }

    // ---- coins ----
    public Observable<CreditHistoryModel> fetchCreditHistory(String token, int page) {
        // page is sent as it is; this class keeps no paging state.
        return api().fetchCreditHistory(token, page);
    }

    public Observable<BaseResponseModel> redeemCoins(String token, JsonObject body) {
        return api().redeemCoins(token, body);
    }

    public Observable<CreditInfo.Response> fetchCreditInfo(String token) {
        return api().fetchCreditInfo(token);
    }

    // ---- create / edit event ----
    public Observable<BatchBaseListModel> fetchTutorBatches(String token) {
        return api().fetchTutorBatches(token);
    }

    public Observable<EventResponseModel> createEvent(String token, JsonObject body) {
        return api().createEvent(token, body);
    }

    public Observable<BaseResponseModel> updateEvent(String token, int id, JsonObject body) {
        return api().updateEvent(token, id, body);
    }

    // ---- all / archived batches ----
    public Observable<BatchesListingModel> fetchBatchesListing(String token, String query, String sortBy, int type, int offset, int limit) {
        // offset and limit page the listing; the caller keeps the offset.
        return api().fetchBatchesListing(token, query, sortBy, type, offset, limit);
    }

    // ---- custom grading ----
    public Observable<GradingSetting.Response> fetchGradingSettings(String token) {
        return api().fetchGradingSettings(token);
    }

    public Observable<BaseResponseModel> updateGradingSettings(String token, JsonObject body) {
        return api().updateGradingSettings(token, body);
    }

    // ---- wallet ----
    public Observable<DataResponse<ArrayList<TransactionHistory>>> fetchWalletTransactions(String token, String filter) {
        return api().fetchWalletTransactions(token, filter);
    }

    // ---- counselling videos ----
    public Observable<CounsellingModel> fetchCounsellingVideos(String token, int page) {
        return api().fetchCounsellingVideos(token, page);
    }

    // ---- tutor home ----
    public Integer getIsSubAdmin() {
        return getInt("isSubAdmin", 0);
    }

    /** 1 when the organisation keeps batch creation to its admins. */
    public Integer getBatchCreationFlag() {
        return getInt("batchCreationFlag", 0);
    }

    public void setIsReviewer(int value) {
        put("isReviewer", value);
    }

    /** The roadblock categories already shown, each with the day it was shown. */
    public java.util.Map<String, String> getShownRoadblocks() {
        // Returns a new empty map when none is stored. Changes made to the returned map are saved
        // only by putting it back, as setRoadblockShown does.
        String json = getString("shownRoadblocks");
        java.util.Map<String, String> shown = json == null ? null
                : new Gson().fromJson(json, new com.google.gson.reflect.TypeToken<java.util.HashMap<String, String>>() { }.getType());
        return shown == null ? new java.util.HashMap<>() : shown;
    }

    /**
     * A read, change and write: with {"3": d1} stored, setRoadblockShown("5", d2) stores {"3": d1,
     * "5": d2}. Another day for an id already present replaces the old one.
     */
    public void setRoadblockShown(String categoryId, String day) {
        java.util.Map<String, String> shown = getShownRoadblocks();
        shown.put(categoryId, day);
        put("shownRoadblocks", new Gson().toJson(shown));
    }

    /**
     * Returns 0 until a count is stored; clearUserPreferences resets it.
     */
    public int getCoachMarkShownCount() {
        return getInt("coachMarkShownCount", 0);
    }

    public void setCoachMarkShownCount(int count) {
        put("coachMarkShownCount", count);
    }

    public String getCoachMarkShownDate() {
        return getString("coachMarkShownDate");
    }

    public void setCoachMarkShownDate(String date) {
        put("coachMarkShownDate", date);
    }

    public Observable<BottomTabsResponse> fetchBottomTabs(String token) {
        return api().fetchBottomTabs(token);
    }

    public Observable<HomeDataResponse> fetchHomeData(String token) {
        return api().fetchHomeData(token);
    }

    public Observable<InAppRoadblockResponseModel> fetchInAppRoadblocks(String token) {
        return api().fetchInAppRoadblocks(token);
    }

    public Observable<BaseResponseModel> acceptTermsAndConditions(String token) {
        return api().acceptTermsAndConditions(token);
    }

    public Observable<EventsResponseModel> fetchEvents(String token) {
        return api().fetchEvents(token);
    }

    // ---- free resources ----
    public Observable<JsonObject> fetchFreeResources(String token, String type, String tags, String folderId) {
        return api().fetchFreeResources(token, type, tags, folderId);
    }

    public Observable<ResourceStatusModel> fetchFreeVideoStatus(String token, String videoId, int orgId) {
        // orgId is passed by the caller, not read from AppConfig here.
        return api().fetchFreeVideoStatus(token, videoId, orgId);
    }

    public Observable<DataResponse<ArrayList<NameId>>> fetchFreeResourceTags(String token) {
        return api().fetchFreeResourceTags(token);
    }

    public Observable<BaseResponseModel> createFreeFolder(String token, JsonObject body) {
        return api().createFreeFolder(token, body);
    }

    public Observable<BaseResponseModel> updateFreeFolder(String token, int folderId, JsonObject body) {
        return api().updateFreeFolder(token, folderId, body);
    }

    public Observable<BaseResponseModel> createTestFolder(String token, JsonObject body) {
        return api().createTestFolder(token, body);
    }

    public Observable<BaseResponseModel> updateTestFolder(String token, String folderId, JsonObject body) {
        return api().updateTestFolder(token, folderId, body);
    }

    public Observable<BaseResponseModel> importFreeTest(String token, JsonObject body) {
        return api().importFreeTest(token, body);
    }

    public Observable<BaseResponseModel> editFreeTest(String token, String testId, JsonObject body) {
        return api().editFreeTest(token, testId, body);
    }

    // ---- tutor tools ----
    public Observable<BatchStudentsModel> fetchTestStudents(String token, String batchCode, Integer testId) {
        return api().fetchTestStudents(token, batchCode, testId);
    }

    /**
     * Returns -1 when no premium status is stored.
     */
    public int getPremiumStatus() {
        return getInt("premiumStatus", -1);
    }

    public Observable<DataResponse<ArrayList<PosterItemModel>>> fetchPosters(String token, int category) {
        return api().fetchPosters(token, category);
    }

    public int getCaretakerTutorId() {
        return getInt("caretakerTutorId", -1);
    }

    public Observable<EnquiryListActivityModel> fetchEnquiryActivities(String token, int enquiryId, int caretakerId) {
        return api().fetchEnquiryActivities(token, enquiryId, caretakerId);
    }

    public Observable<BaseResponseModel> updateEnquiryStatus(String token, int enquiryId, int caretakerId, JsonObject body) {
        return api().updateEnquiryStatus(token, enquiryId, caretakerId, body);
    }

    public Observable<BaseResponseModel> addEnquiryActivity(String token, int enquiryId, int caretakerId, JsonObject body) {
        return api().addEnquiryActivity(token, enquiryId, caretakerId, body);
    }

    public Observable<BaseResponseModel> markEnquiryActivity(String token, int enquiryId, int activityId, int caretakerId, JsonObject body) {
        return api().markEnquiryActivity(token, enquiryId, activityId, caretakerId, body);
    }

    public Observable<BaseResponseModel> deleteEnquiry(String token, int enquiryId, int caretakerId) {
        return api().deleteEnquiry(token, enquiryId, caretakerId);
    }

    public Observable<BaseResponseModel> addEnquiryStudent(String token, int enquiryId, JsonObject body) {
        return api().addEnquiryStudent(token, enquiryId, body);
    }

    public Observable<DataResponse<Enquiry>> editEnquiry(String token, int enquiryId, int caretakerId, JsonObject body) {
        return api().editEnquiry(token, enquiryId, caretakerId, body);
    }

    /**
     * skip and limit page the users; type and query are passed as they are.
     */
    public Observable<DeleteUserApiModel> fetchRegisteredUsers(String token, Integer type, String query, int skip, int limit) {
        return api().fetchRegisteredUsers(token, type, query, skip, limit);
    }

    public Observable<BaseResponseModel> deleteRegisteredUsers(String token, JsonObject body) {
        return api().deleteRegisteredUsers(token, body);
    }

    // ---- coupons ----
    public Observable<DataResponse<ArrayList<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel>>> fetchCoupons(String token) {
        return api().fetchCoupons(token);
    }

    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> checkCouponCode(String token, String code) {
        return api().checkCouponCode(token, code);
    }

    /**
     * CouponCreatePresenter loads a coupon to edit through this call; the details screen uses
     * fetchCouponDetails, which has its own answer type.
     */
    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> fetchCoupon(String token, String code) {
        return api().fetchCoupon(token, code);
    }

    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> createCoupon(String token, co.valmera.app.data.model.coupon.CouponCreateModel model) {
        return api().createCoupon(token, model);
    }

    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> updateCoupon(String token, String code, co.valmera.app.data.model.coupon.CouponCreateModel model) {
        return api().updateCoupon(token, code, model);
    }

    /**
     * Used by the coupon details presenter; its answer type differs from fetchCoupon's.
     */
    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponDetailResponse> fetchCouponDetails(String token, String code) {
        return api().fetchCouponDetails(token, code);
    }

    /**
     * Receives the one-property bodies built by the coupon details presenter, such as {"active":
     * false} or {"userLimit": 5}.
     */
    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponActionResponse> patchCoupon(String token, String code, JsonObject body) {
        return api().patchCoupon(token, code, body);
    }

    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponActionResponse> deleteCoupon(String token, String code) {
        return api().deleteCoupon(token, code);
    }

    /**
     * The body is built by CouponSelectionPresenter.updateSelection as {key: events}.
     */
    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> updateCouponSelection(String token, String code, JsonObject body) {
        return api().updateCouponSelection(token, code, body);
    }

    /**
     * StudentDetailsPresenter passes its running offset and a limit of 20.
     */
    public Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStudentBaseModel> fetchCouponStudents(String token, String code, int offset, int limit) {
        return api().fetchCouponStudents(token, code, offset, limit);
    }

    public Observable<qg.CouponSelectionModel> fetchCouponEligibleStudents(String token, String query, Map<String, String> filters, int offset, int limit) {
        return api().fetchCouponEligibleStudents(token, query, filters, offset, limit);
    }

    /**
     * The courses step passes tab values and filters merged into one map.
     */
    public Observable<co.valmera.app.data.model.videostore.course.CourseListModel> fetchCouponCourses(String token, String query, Map<String, String> filters, int offset, int limit) {
        return api().fetchCouponCourses(token, query, filters, offset, limit);
    }

    /**
     * The filter kind is passed as a number and sent as it is.
     */
    public Observable<genericfilter.GenericFiltersModel> fetchCouponFilters(String token, int type) {
        return api().fetchCouponFilters(token, type);
    }

    public Observable<DataResponse<ArrayList<String>>> fetchCouponRecords(String token, String code, String records) {
        return api().fetchCouponRecords(token, code, records);
    }

    // ---- profiles ----
    public float getTax() {
        // Returns 0 when no tax is stored. setTax stores a Float, which this reads with getFloat.
        return session.getFloat("tax", 0f);
    }

    public Observable<BaseResponseModel> addParent(String token, JsonObject body) {
        return api().addParent(token, body);
    }

    public Observable<BaseResponseModel> updateParent(String token, int parentId, JsonObject body) {
        return api().updateParent(token, parentId, body);
    }

    public Observable<co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel> fetchUserPayments(String token, int userId, int categoryId) {
        return api().fetchUserPayments(token, userId, categoryId);
    }

    public Observable<BaseResponseModel> sendFeeReminder(String token, int userFeeId, int instalmentId, JsonObject body) {
        return api().sendFeeReminder(token, userFeeId, instalmentId, body);
    }

    public Observable<CreateLeadResponse> payFeesWithEzCred(String token, int instalmentId) {
        return api().payFeesWithEzCred(token, instalmentId);
    }

    public Observable<co.valmera.app.data.model.editProfile.VerifyEmailResponseModel> verifyEmail(String token, JsonObject body) {
        return api().verifyEmail(token, body);
    }

    public Observable<BaseResponseModel> updateProfileSection(String token, int userId, JsonObject body) {
        return api().updateProfileSection(token, userId, body);
    }

    public Observable<JsonObject> sendProfileOtp(String token, JsonObject body) {
        return api().sendProfileOtp(token, body);
    }

    public Observable<BaseResponseModel> verifyProfileOtp(String token, JsonObject body) {
        return api().verifyProfileOtp(token, body);
    }

    // ---- chat ----
    public Call<UploadResponseModel> generateSignedUrls(String token, JsonObject body) {
        // Returns a Call that the caller must execute or enqueue, off the main thread if executed.
        return api().generateSignedUrls(token, body);
    }

    // ---- user profile ----
    public Observable<co.valmera.app.data.model.studentprofile.TabsResponseModel> fetchProfileTabs(String token, int userId) {
        return api().fetchProfileTabs(token, userId);
    }

    public Observable<co.valmera.app.data.model.studentprofile.ProfileTabItemsResponse> fetchProfileTabItems(String token, int userId, int tabName) {
        return api().fetchProfileTabItems(token, userId, tabName);
    }

    public Observable<DataResponse<java.util.ArrayList<co.valmera.app.data.model.studentprofile.info.InfoAdapterModel>>> fetchProfileSections(String token, int userId) {
        return api().fetchProfileSections(token, userId);
    }

    public Observable<BaseResponseModel> updateProfileImage(String token, int userId, JsonObject body) {
        return api().updateProfileImage(token, userId, body);
    }

    public Observable<BaseResponseModel> setStudentActive(String token, int studentId, JsonObject body) {
        return api().setStudentActive(token, studentId, body);
    }

    public Observable<BaseResponseModel> deleteUser(String token, int userId) {
        return api().deleteUser(token, userId);
    }

    // ---- fee management ----
    public Observable<FeeSettingsModel> updateFeeSettings(String token, Map<String, String> params, FeeSettings settings) {
        return api().updateFeeSettings(token, params, settings);
    }

    public Observable<FeeStructureModel> fetchFeeStructures(String token, Map<String, String> params) {
        return api().fetchFeeStructures(token, params);
    }

    public Observable<BaseResponseModel> deleteFeeStructure(String token, int id, Map<String, String> params) {
        return api().deleteFeeStructure(token, id, params);
    }

    public Observable<BaseResponseModel> createFeeStructure(String token, FeeStructure structure) {
        return api().createFeeStructure(token, structure);
    }

    public Observable<BaseResponseModel> updateFeeStructure(String token, int id, FeeStructure structure) {
        return api().updateFeeStructure(token, id, structure);
    }

    public Observable<EzCreditScheme.Response> fetchEzCreditSchemes(String token) {
        return api().fetchEzCreditSchemes(token);
    }

    public Observable<DataResponse<ArrayList<StudentBaseModel>>> fetchFeeStudents(String token, String query, String batchIds, int offset, int limit) {
        return api().fetchFeeStudents(token, query, batchIds, offset, limit);
    }

    public Observable<TotalBatchesModel> fetchFeeBatches(String token) {
        return api().fetchFeeBatches(token);
    }

    /** The tutor last picked to "view as" in the payments hub, -1 when none. */
    public int getPaymentsTutorId() {
        // Stored as an Integer by setPaymentsTutorId, so getInt reads it back.
        return getInt("paymentsTutorId", -1);
    }

    public void setPaymentsTutorId(int tutorId) {
        put("paymentsTutorId", tutorId);
    }

    public void setFeeFilter(int filterId) {
        put("feeFilter", filterId);
    }

    public Observable<GetTutorsModel> fetchFeeTutors(String token) {
        return api().fetchFeeTutors(token);
    }

    public Observable<DataResponse<ArrayList<FeeTransaction>>> fetchFeeTransactions(String token, String status, Integer tutorId) {
        return api().fetchFeeTransactions(token, status, tutorId);
    }

    public Observable<BaseResponseModel> createFeeRecord(String token, JsonObject body) {
        return api().createFeeRecord(token, body);
    }

    // ---- broadcasts, categories, feedback and notifications ----
    public int getIsNotificationPanel() { return getInt("isNotificationPanel", 0); }
    /**
     * Read back by getCreateNotificationFlag, which defaults to 0.
     */
    public void setCreateNotificationFlag(Integer value) { put("createNotificationFlag", value); }
    public int getCreateNotificationFlag() { return getInt("createNotificationFlag", 0); }
    /**
     * Read back by getHelpChatParam, which returns null when nothing is stored.
     */
    public void setHelpChatParam(String value) { put("helpChatParam", value); }
    public String getHelpChatParam() { return getString("helpChatParam"); }

    public Observable<JsonObject> sendBroadcast(String token, JsonObject body) {
        return api().sendBroadcast(token, body);
    }

    public Observable<CategoryResponseModel> fetchCategories(String token, String parentIds) {
        return api().fetchCategories(token, parentIds);
    }

    public Observable<JsonObject> saveCategories(String token, JsonObject body) {
        return api().saveCategories(token, body);
    }

    public Observable<JsonObject> fetchFeedbackQuestion(String token, String id) {
        return api().fetchFeedbackQuestion(token, id);
    }

    public Observable<JsonObject> submitFeedback(String token, JsonObject body) {
        return api().submitFeedback(token, body);
    }

    public Observable<NotificationResponse> fetchNotifications(String token, String type, int page) {
        return api().fetchNotifications(token, type, page);
    }

    public Observable<JsonObject> markNotificationRead(String token, String id) {
        return api().markNotificationRead(token, id);
    }

    public Observable<JsonObject> markAllNotificationsRead(String token) {
        return api().markAllNotificationsRead(token);
    }

    public Observable<JsonObject> deleteNotification(String token, String id) {
        return api().deleteNotification(token, id);
    }

    public Observable<JsonObject> createNotification(String token, JsonObject body) {
        return api().createNotification(token, body);
    }

    public Observable<JsonObject> updateNotification(String token, String id, JsonObject body) {
        return api().updateNotification(token, id, body);
    }

    public Observable<LandingScreenResponseModel> fetchLandingScreens(String token) {
        return api().fetchLandingScreens(token);
    }

    public Observable<NotificationRecipientsModel> fetchNotificationRecipients(String token) {
        return api().fetchNotificationRecipients(token);
    }

    // ---- offline downloads, players, content sync ----
    public boolean updateContentProgress(String contentId, JsonObject body) throws java.io.IOException {
        // Blocks like syncOfflineContent: it throws IOException on network failure and returns
        // false on a non-success status.
        return api().updateContentProgress(getAccessToken(), contentId, body).execute().isSuccessful();
    }

    // ---- leaderboard ----
    public Observable<LeaderboardResponse> fetchTestLeaderboard(String token, int testId, int batchTestId, String batchIds, int limit, int page) {
        return api().fetchTestLeaderboard(token, testId, batchTestId, batchIds, limit, page);
    }

    public Observable<LeaderboardResponse> fetchCourseLeaderboard(String token, int courseId, int contentId, int page) {
        return api().fetchCourseLeaderboard(token, courseId, contentId, page);
    }

    // ---- student and parent ----
    public Observable<BottomTabsResponse> fetchChildBottomTabs(String token, int studentId) {
        return api().fetchChildBottomTabs(token, studentId);
    }

    public Observable<co.valmera.app.data.model.search.StudentSearchResponse> searchStudentContent(String token, String query) {
        return api().searchStudentContent(token, query);
    }

    // ---- offline downloads ----
    /** How long downloads may be used without the app reaching the server, in ms; 0 turns the check off. */
    public long getSyncInterval() {
        // Example: 24 hours gives 86,400,000 ms. The long constant keeps the product out of int
        // range, where about 597 hours or more would overflow.
        return getInt("offlineCheckMaxHours", 0) * 3600000L;
    }

    public long getLastSyncTime() {
        // Returns 0 until a sync time is stored, and again after clearUserPreferences.
        return session.getLong("lastSyncTime", 0L);
    }

    public void setLastSyncTime(long time) {
        put("lastSyncTime", time);
    }

    /** The device's downloaded content records (the files themselves are under the app's files). */
    public synchronized List<models.ContentItem> getDownloadedContent() {
        // Synchronized on this DataManager together with setDownloadedContent, so a read never
        // sees a half-made write. A read, change and write still spans two calls.
        Type type = new TypeToken<ArrayList<models.ContentItem>>() { }.getType();
        List<models.ContentItem> list = gson.fromJson(data.getString("downloadedContent", "[]"), type);
        return list == null ? new ArrayList<>() : list;
    }

    public synchronized void setDownloadedContent(List<models.ContentItem> list) {
        // commit writes to disk before returning, unlike apply elsewhere in this class; its
        // success flag is not returned.
        data.edit().putString("downloadedContent", gson.toJson(list)).commit();
    }

    // ---- chat contacts ----
    public Observable<DataResponse<ArrayList<co.valmera.app.data.model.chat.ChatContact>>> fetchChatContacts(String token) {
        return api().fetchChatContacts(token);
    }

    // ---- chat window ----
    /** The organisation chosen for the chat; -1 when none is (the single organisation of the app). */
    public Integer getSelectedOrgId() {
        // Returns -1 when no organisation has been chosen.
        return getInt("selectedOrgId", -1);
    }

    /**
     * getLoggedInUserId and getLoggedInUserName return the same values as getUserId and
     * getUserName.
     */
    public int getLoggedInUserId() {
        return getUserId();
    }

    public String getLoggedInUserName() {
        return getUserName();
    }

    public String getLoggedInUserImageUrl() {
        // Reads the imageUrl key, which restoreDeviceData writes, not the profileImageUrl key.
        return getImageUrl();
    }

    public int getUnreadChatCount() {
        return getInt("unreadChatCount", 0);
    }

    public boolean isTrialClass() {
        // Only a stored 1 counts as a trial class.
        return getInt("isTrialClass", 0) == 1;
    }

    /** Where a chat attachment was saved on this device, by message id. */
    public String getDownloadedAttachmentPath(String messageId) {
        // Each message has its own key, made of a prefix and the message id. Such keys build up in
        // the session until clearUserPreferences.
        return getString("chatAttachment." + messageId);
    }

    public void setDownloadedAttachmentPath(String messageId, String path) {
        put("chatAttachment." + messageId, path);
    }

    public void updateMessageStatus(String messageId, String status) {
        // Stored under a per-message key in the session, like the attachment paths.
        put("chatMessageStatus." + messageId, status);
    }

    public Observable<co.valmera.app.data.model.chat.CreateConversationResponse> startConversation(String token, JsonObject body, Integer orgId, int userId) {
        return api().startConversation(token, body, orgId, userId);
    }

    public Observable<co.valmera.app.data.model.chat.CreateConversationResponse> checkExistingConversation(String token, int participantId, Integer orgId, int userId) {
        return api().checkExistingConversation(token, participantId, orgId, userId);
    }

    public Observable<co.valmera.app.data.model.chatV2.ConversationParticipantsModel> getConversationParticipants(String token, String conversationId, String search, int limit, int offset, Integer orgId, int userId) {
        return api().getConversationParticipants(token, conversationId, search, limit, offset, orgId, userId);
    }

    public Observable<co.valmera.app.data.model.chatV2.ConversationMessagesResponse> getConversationMessages(String token, String conversationId, String lastMessageId, Integer orgId, int userId) {
        return api().getConversationMessages(token, conversationId, lastMessageId, orgId, userId);
    }

    public Observable<co.valmera.app.data.model.chatV2.ConversationMessagesResponse> getParentConversationMessages(String token, String conversationId, String parentMessageId, String childMessageId, Integer orgId, int userId) {
        return api().getParentConversationMessages(token, conversationId, parentMessageId, childMessageId, orgId, userId);
    }

    public Observable<co.valmera.app.data.model.chatV2.ConversationModelV2> getConversation(String token, String conversationId, Integer orgId, int userId) {
        return api().getConversation(token, conversationId, orgId, userId);
    }

    public Observable<BaseResponseModel> updateConversation(String token, JsonObject body, Integer orgId, int userId) {
        return api().updateConversation(token, body, orgId, userId);
    }

    public Observable<BaseResponseModel> updatePermission(String token, JsonObject body, Integer orgId, int userId) {
        // Passes to the ApiService method named updateConversationPermission.
        return api().updateConversationPermission(token, body, orgId, userId);
    }

    public Observable<BaseResponseModel> deleteConversationMessages(String token, JsonObject body, Integer orgId, int userId) {
        return api().deleteConversationMessages(token, body, orgId, userId);
    }

    public Observable<BaseResponseModel> leaveConversation(String token, JsonObject body, Integer orgId, int userId) {
        return api().leaveConversation(token, body, orgId, userId);
    }

    public Observable<BaseResponseModel> reportConversation(String token, co.valmera.app.data.model.chatV2.ReportAbusiveChat body, Integer orgId, int userId) {
        return api().reportConversation(token, body, orgId, userId);
    }

    public Observable<co.valmera.app.data.model.chatV2.ReportConversationModel> getReportConversationMeta(String token, Integer orgId, int userId) {
        return api().getReportConversationMeta(token, orgId, userId);
    }

    // ---- chat list ----
    public Observable<co.valmera.app.data.model.chatV2.filters.FiltersData> fetchRecipientFilters(String token, String type, String search, int skip) {
        return api().fetchRecipientFilters(token, type, search, skip);
    }

    public Observable<co.valmera.app.data.model.chatV2.RecipientsResponse> fetchRecipients(String token, String conversationId, String search, String batchIds,
                                                                                          String courseIds, String appDownloadIds, String userTypes, int skip, int limit) {
        return api().fetchRecipients(token, conversationId, search, batchIds, courseIds, appDownloadIds, userTypes, skip, limit);
    }

    public Observable<JsonObject> addConversationParticipants(String token, String conversationId, JsonObject body) {
        return api().addConversationParticipants(token, conversationId, body);
    }

    public Observable<JsonObject> createGroupConversation(String token, JsonObject body) {
        return api().createGroupConversation(token, body);
    }

    /** 1 when chat is on for the account. */
    public int getChatEnabledFlag() {
        // Returns the NO flag value when chat has not been stored as on.
        return getInt("chatEnabled", AppConstants.FlagValue.NO.getValue());
    }

    /** The tutor whose chats a caretaker sees, as chosen in the chat list (ids as the server sends them). */
    public String getSelectedTutorId() {
        // Kept as a string, as the server sends it; null when no tutor has been chosen.
        return getString("selectedTutorId");
    }

    public void setSelectedTutorId(String id) {
        put("selectedTutorId", id);
    }

    public String getSelectedTutorListId() {
        return getString("selectedTutorListId");
    }

    public void setSelectedTutorListId(String id) {
        put("selectedTutorListId", id);
    }

    public String getSelectedTutorName() {
        return getString("selectedTutorName");
    }

    public void setSelectedTutorName(String name) {
        put("selectedTutorName", name);
    }

    public String getSelectedTutorImageUrl() {
        return getString("selectedTutorImageUrl");
    }

    public void setSelectedTutorImageUrl(String url) {
        put("selectedTutorImageUrl", url);
    }

    public Observable<co.valmera.app.data.model.chatV2.ConversationModelV2> fetchConversations(String token, String category, int type, String search,
                                                                                              String conversationId, String tutorId, int skip, int limit) {
        return api().fetchConversations(token, category, type, search, conversationId, tutorId, skip, limit);
    }

    public Observable<DataResponse<java.util.ArrayList<co.valmera.app.data.model.chatV2.TutorListItemModel>>> fetchChatTutors(String token) {
        return api().fetchChatTutors(token);
    }

    public int getCaretakerChatPermission() {
        return getInt("caretakerChatPermission", AppConstants.FlagValue.NO.getValue());
    }

    // ---- tutor tools 2 ----
    public Observable<co.valmera.app.data.model.signups.SignUpsModel> getSignUps(String token, Integer type, Integer limit, Integer skip, String query, int signUpType) {
        return api().getSignUps(token, type, limit, skip, query, signUpType);
    }

    public Observable<BatchBaseListModel> getBatchesList(String token, String permission, int type) {
        return api().getBatchesList(token, permission, type);
    }

    public Observable<BaseResponseModel> addStudentsToBatches(String token, JsonObject body) {
        return api().addStudentsToBatches(token, body);
    }

    public Observable<co.valmera.app.data.model.signups.UnmaskedUserModel> getUnmaskedUserDetails(String token, int userId) {
        return api().getUnmaskedUserDetails(token, userId);
    }

    /** Whether the organisation lets this tutor add students in bulk; allowed unless the session says otherwise. */
    public Integer canAddStudentBulk() {
        // Defaults to 1, so adding is allowed until the session stores another value.
        return getInt("canAddStudentBulk", 1);
    }

    /** Whether the organisation lets this tutor add enquiries; allowed unless the session says otherwise. */
    public Integer canAddEnquiry() {
        // Defaults to 1, as canAddStudentBulk does.
        return getInt("canAddEnquiry", 1);
    }

    public Observable<BaseResponseModel> addEnquiry(String token, JsonObject body) {
        return api().addEnquiry(token, body);
    }

    public Observable<BaseResponseModel> updateUserDetails(String token, int userId, JsonObject body) {
        return api().updateUserDetails(token, userId, body);
    }

    // ---- folder detail ----
    public Observable<co.valmera.app.data.model.freeresources.FolderDetailModel> fetchFolderDetail(String token, int folderId) {
        return api().fetchFolderDetail(token, folderId);
    }

    public Observable<BaseResponseModel> addFolderAttachment(String token, int folderId, JsonObject body) {
        return api().addFolderAttachment(token, folderId, body);
    }

    public Observable<BaseResponseModel> removeFolderAttachment(String token, int folderId, int attachmentId) {
        return api().removeFolderAttachment(token, folderId, attachmentId);
    }

    public Observable<BaseResponseModel> deleteFolder(String token, int folderId) {
        return api().deleteFolder(token, folderId);
    }

    // ---- online batch ----
    public Observable<DataResponse<java.util.ArrayList<co.valmera.app.ui.common.videostore.batchdetail.overview.ShipmentAddressModel>>> fetchAddresses(String token) {
        return api().fetchAddresses(token);
    }

    public Observable<co.valmera.app.data.model.videostore.overview.AddressResponseModel> addAddress(String token,
            co.valmera.app.ui.common.videostore.batchdetail.overview.AddShipmentAddressModel body) {
        return api().addAddress(token, body);
    }

    public Observable<co.valmera.app.data.model.videostore.overview.AddressResponseModel> updateAddress(String token, int addressId,
            co.valmera.app.ui.common.videostore.batchdetail.overview.AddShipmentAddressModel body) {
        return api().updateAddress(token, addressId, body);
    }

    public Observable<BaseResponseModel> deleteAddress(String token, int addressId) {
        return api().deleteAddress(token, addressId);
    }

    public Observable<DataResponse<co.valmera.app.data.model.videostore.overview.faculty.AllFacultiesModel>> fetchCourseFaculties(
            String token, int courseId, int page, String search) {
        return api().fetchCourseFaculties(token, courseId, page, search);
    }

    public Observable<co.valmera.app.data.model.videostore.overview.faculty.FacultyAddedResponseModel> addCourseFaculties(
            String token, int courseId, JsonObject body) {
        return api().addCourseFaculties(token, courseId, body);
    }

    public Observable<BaseResponseModel> updateCourseFaculties(String token, int courseId, JsonObject body) {
        return api().updateCourseFaculties(token, courseId, body);
    }

    public Observable<DataResponse<co.valmera.app.data.model.videostore.overview.OnlineBatchModel>> fetchOnlineBatch(String token, int courseId) {
        return api().fetchOnlineBatch(token, courseId);
    }

    public Observable<JsonObject> placeCourseOrder(String token, int courseId, JsonObject body) {
        return api().placeCourseOrder(token, courseId, body);
    }

    public Observable<BaseResponseModel> verifyCourseOrder(String token, int courseId, String orderId, JsonObject body) {
        return api().verifyCourseOrder(token, courseId, orderId, body);
    }

    /** Records a downloaded file (by the hash of its URL) among the app's downloads. */
    public void addDownloadedFile(String hash) {
        String files = getString("downloadedFiles");
        // Example: with nothing stored, adding a1 stores "a1"; adding b2 then stores "a1,b2". No
        // duplicate check is made, so adding a1 again appends it a second time.
        put("downloadedFiles", files == null ? hash : files + "," + hash);
    }

    // ---- live room ----
    /** The live video room the user last joined, as the join answer named it. */
    public String getRoomId() {
        return getString("roomId");
    }

    public void setRoomId(String roomId) {
        put("roomId", roomId);
    }

    /** The student id of the signed-in student (-1 for others). */
    public int getStudentId() {
        // Returns -1 when no student id is stored, as for tutors.
        return getInt("studentId", -1);
    }

    /** Where the live streams play from: the stored address, else the server's. */
    public String getPlayerUrl() {
        String url = getString("playerUrl");
        // A null or empty stored address falls back to the configured base URL, read at call time.
        return url == null || url.isEmpty() ? AppConfig.INSTANCE.getBaseUrl() : url;
    }

    public void setPlayerUrl(String url) {
        put("playerUrl", url);
    }

    /** Whether the organisation runs its live classes on the live services. */
    public boolean isLiveEnabled() {
        OrganizationDetails details = orgDetails();
        // Missing details, a null flag or any value other than 1 all give false.
        return details != null && Integer.valueOf(1).equals(details.getNewLiveServiceEnabled());
    }

    public boolean isLiveFeatureEnabled() {
        // Returns the same value as isLiveEnabled.
        return isLiveEnabled();
    }

    /** The stream qualities a student may pick, best first. */
    public java.util.List<String> getBitrateOptions() {
        // Arrays.asList gives a fixed-size list, so adding or removing options throws
        // UnsupportedOperationException.
        return java.util.Arrays.asList("1080p", "720p", "480p", "360p");
    }

    public String getSelectedQuality() {
        return getString("selectedQuality");
    }

    public void saveSelectedQuality(String quality) {
        put("selectedQuality", quality);
    }

    /** The option of the room's main screen a poll was last shown on. */
    public String getSelectedPollOnMainScreen() {
        return getString("selectedPollOnMainScreen");
    }

    public void setSelectedPollOnMainScreen(String index) {
        put("selectedPollOnMainScreen", index);
    }

    /** The student's last poll answer, kept so a rejoin of the same room knows it was answered. */
    public co.valmera.app.data.model.antmedia.SubmitPollData getStudentPollResults() {
        String json = getString("studentPollResults");
        // A null or empty stored string gives null.
        return json == null || json.isEmpty() ? null : gson.fromJson(json, co.valmera.app.data.model.antmedia.SubmitPollData.class);
    }

    public void setStudentPollResults(co.valmera.app.data.model.antmedia.SubmitPollData answer) {
        // A null answer removes the key through put, so the next get returns null.
        put("studentPollResults", answer == null ? null : gson.toJson(answer));
    }

    /** The live session the app is in, when one was started here. */
    public String getLiveSessionId() {
        return getString("liveSessionId");
    }

    /** The signed-in tutor's picture, shown while their camera is off. */
    public String getTutorAvatarUrl() {
        // Reads the same imageUrl key as getLoggedInUserImageUrl.
        return getImageUrl();
    }

    public Observable<co.valmera.app.data.model.liveClasses.LiveClassSurveyModel> fetchLiveClassSurvey(String token, int sessionId) {
        return api().fetchLiveClassSurvey(token, sessionId);
    }

    public Observable<BaseResponseModel> submitLiveClassSurvey(String token, int sessionId, JsonObject body) {
        return api().submitLiveClassSurvey(token, sessionId, body);
    }

    // ---- live room ----
    public Observable<JsonObject> fetchRoomSession(int sessionId) {
        // The live room calls take no token argument; they read the stored access token when the
        // method runs.
        return api().fetchRoomSession(getAccessToken(), sessionId);
    }

    public Observable<JsonObject> fetchRoomSessionV3(int sessionId, String entityType, int entityId) {
        return api().fetchRoomSessionV3(getAccessToken(), sessionId, entityType, entityId);
    }

    public Observable<JsonObject> attendRoomSession(int sessionId, JsonObject body) {
        return api().attendRoomSession(getAccessToken(), sessionId, body);
    }

    public Observable<co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel> joinRoomSession(int sessionId, JsonObject body) {
        return api().joinRoomSession(getAccessToken(), sessionId, body);
    }

    public Observable<co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3> joinRoomSessionV3(int sessionId, JsonObject body) {
        return api().joinRoomSessionV3(getAccessToken(), sessionId, body);
    }

    public Observable<BaseResponseModel> startRoomSession(int sessionId, JsonObject body) {
        return api().startRoomSession(getAccessToken(), sessionId, body);
    }

    public Observable<JsonObject> endRoomSession(int sessionId, JsonObject body) {
        return api().endRoomSession(getAccessToken(), sessionId, body);
    }

    public Observable<BaseResponseModel> leaveRoomSession(int sessionId, JsonObject body) {
        return api().leaveRoomSession(getAccessToken(), sessionId, body);
    }

    public Observable<JsonObject> fetchRoomMetaData(int sessionId) {
        return api().fetchRoomMetaData(getAccessToken(), sessionId);
    }

    public Observable<JsonObject> updateRoomMetaData(int sessionId, JsonObject body) {
        return api().updateRoomMetaData(getAccessToken(), sessionId, body);
    }

    public Observable<JsonObject> fetchActiveRoomPoll(int sessionId) {
        return api().fetchActiveRoomPoll(getAccessToken(), sessionId);
    }

    public Observable<JsonObject> submitRoomPoll(int sessionId, String pollId, JsonObject body) {
        return api().submitRoomPoll(getAccessToken(), sessionId, pollId, body);
    }

    public Observable<JsonObject> fetchRoomPollLeaderboard(int sessionId) {
        return api().fetchRoomPollLeaderboard(getAccessToken(), sessionId);
    }

    public Observable<JsonObject> sendRoomHandRaise(int sessionId, JsonObject body) {
        return api().sendRoomHandRaise(getAccessToken(), sessionId, body);
    }

    public Observable<JsonObject> fetchRoomHandRaises(int sessionId) {
        return api().fetchRoomHandRaises(getAccessToken(), sessionId);
    }

    public Observable<JsonObject> fetchRoomChatCount(int sessionId) {
        return api().fetchRoomChatCount(getAccessToken(), sessionId);
    }

    public Observable<JsonObject> resetRoomChatCount(int sessionId) {
        return api().resetRoomChatCount(getAccessToken(), sessionId);
    }

    public Observable<JsonObject> fetchRoomRecording(int sessionId) {
        return api().fetchRoomRecording(getAccessToken(), sessionId);
    }

    public Observable<JsonObject> updateRoomRecording(int sessionId, JsonObject body) {
        return api().updateRoomRecording(getAccessToken(), sessionId, body);
    }

    public Observable<JsonObject> fetchRoomCourse(int sessionId) {
        return api().fetchRoomCourse(getAccessToken(), sessionId);
    }

    // ---- assign test ----
    public Observable<co.valmera.app.data.model.batch.settings.BatchSettingsModel> fetchBatchSettings(String token, String batchCode) {
        return api().fetchBatchSettings(token, batchCode);
    }

    public Observable<DataResponse<java.util.ArrayList<NameId>>> fetchTestSubjects(String token, Integer batchId, Integer courseId) {
        return api().fetchTestSubjects(token, batchId, courseId);
    }

    public Observable<DataResponse<java.util.ArrayList<NameId>>> fetchTestChapters(String token, Integer subjectId) {
        return api().fetchTestChapters(token, subjectId);
    }

    public Observable<DataResponse<java.util.ArrayList<co.valmera.app.data.model.tests.Topic>>> fetchTestTopics(String token, Integer chapterId) {
        return api().fetchTestTopics(token, chapterId);
    }

    public Observable<co.valmera.app.data.model.tests.CreateTestResponse> createTest(String token, String batchCode, JsonObject body) {
        return api().createTest(token, batchCode, body);
    }

    // ---- test stats ----
    public Observable<DataResponse<co.valmera.app.data.model.tests.student.StudentTestStatsv2>> fetchTestStats(String token, int courseId, String batchTestId, int contentId) {
        return api().fetchTestStats(token, courseId, batchTestId, contentId);
    }

    // ---- course store ----
    public Observable<co.valmera.app.data.model.videostore.course.CourseListModel> fetchStoreCourses(String token, String query, Map<String, String> filters, int offset, int limit) {
        return api().fetchStoreCourses(token, query, filters, offset, limit);
    }

    public Observable<co.valmera.app.data.model.videostore.categories.CategoryResponseModel> fetchStoreCategories(String token, int tabCategoryId) {
        return api().fetchStoreCategories(token, tabCategoryId);
    }

    public Observable<genericfilter.GenericFiltersModel> fetchStoreFilters(String token, int type) {
        return api().fetchStoreFilters(token, type);
    }

    public Observable<DataResponse<ArrayList<NameId>>> fetchStoreFilterValues(String token, int typeId, String query, int offset, int limit) {
        return api().fetchStoreFilterValues(token, typeId, query, offset, limit);
    }

    public Observable<DataResponse<co.valmera.app.data.model.videostore.course.CourseDetailModel>> fetchStoreCourse(String token, int courseId) {
        return api().fetchStoreCourse(token, courseId);
    }

    public Observable<BaseResponseModel> verifyStoreCoursePurchase(String token, int courseId, JsonObject body) {
        return api().verifyStoreCoursePurchase(token, courseId, body);
    }

    public Observable<DataResponse<co.valmera.app.data.model.videostore.overview.GetOverviewModel.States>> fetchStoreSavedState(String token) {
        return api().fetchStoreSavedState(token);
    }

    public Observable<DataResponse<co.valmera.app.data.model.bundlerecommendation.BaseBundleModel>> fetchStoreBundleCourses(String token, String courseId) {
        return api().fetchStoreBundleCourses(token, courseId);
    }

    public Observable<co.valmera.app.data.model.videostore.overview.CourseCouponsModel> fetchStoreCoupons(String token, String courseId, String courseIds) {
        return api().fetchStoreCoupons(token, courseId, courseIds);
    }

    public Observable<DataResponse<JsonObject>> createStoreOrder(String token, JsonObject body) {
        return api().createStoreOrder(token, body);
    }

    public Observable<BaseResponseModel> verifyStoreOrder(String token, String orderId, JsonObject body) {
        return api().verifyStoreOrder(token, orderId, body);
    }

    public Observable<co.valmera.app.data.model.videostore.recommendCourse.RecommendUserResponseModel> fetchRecommendUsers(String token, int courseId, String query, Map<String, String> filters, int offset, int limit) {
        return api().fetchRecommendUsers(token, courseId, query, filters, offset, limit);
    }

    public Observable<co.valmera.app.data.model.videostore.categories.CategoryResponseModel> fetchStoreSubCategories(String token, int categoryId) {
        return api().fetchStoreSubCategories(token, categoryId);
    }

    public Observable<DataResponse<ArrayList<NameId>>> addStoreSubCategory(String token, int categoryId, JsonObject body) {
        return api().addStoreSubCategory(token, categoryId, body);
    }

    public Observable<co.valmera.app.data.model.videostore.categories.CategoryResponseModel> fetchStoreCourseCategories(String token, int courseId) {
        return api().fetchStoreCourseCategories(token, courseId);
    }

    public Observable<BaseResponseModel> updateStoreCourseCategories(String token, int courseId, JsonObject body) {
        return api().updateStoreCourseCategories(token, courseId, body);
    }

    /** Whether the store lists courses as a grid (1) rather than a list. */
    public int getIsGridViewEnabled() {
        // This key and the two below are upper case, unlike the other session keys.
        return getInt("IS_GRID_VIEW_ENABLED", 0);
    }

    /** Whether the organisation sells through the marketplace (1). */
    public int getIsMarketplaceEnabled() {
        return getInt("IS_MARKETPLACE_ENABLED", 0);
    }

    /** Whether the build's debug settings are on (1). */
    public int getIsDebugEnabled() {
        return getInt("IS_DEBUG_ENABLED", 0);
    }

    // ---- student batch details, homework and survey ----
    public Observable<JsonObject> fetchStudentHomeworkList(String token, String batchCode) {
        return api().fetchStudentHomeworkList(token, batchCode);
    }

    public Observable<AssignmentStudentDetailResponse> fetchStudentHomeworkDetail(String token, int homeworkId) {
        return api().fetchStudentHomeworkDetail(token, homeworkId);
    }

    public Observable<BaseResponseModel> submitHomework(String token, int homeworkId, JsonObject body) {
        return api().submitHomework(token, homeworkId, body);
    }

    public Observable<BaseResponseModel> resubmitHomework(String token, int homeworkId, JsonObject body) {
        return api().resubmitHomework(token, homeworkId, body);
    }

    public Observable<co.valmera.app.data.model.kycSurvey.SurveyResponse> fetchSurvey(String token, String surveyId) {
        return api().fetchSurvey(token, surveyId);
    }

    public Observable<co.valmera.app.data.model.kycSurvey.SurveyOptionsResponse> fetchSurveyOptions(String token, String surveyId, String optionId, String answer) {
        return api().fetchSurveyOptions(token, surveyId, optionId, answer);
    }

    public Observable<BaseResponseModel> submitSurvey(String token, String surveyId, JsonObject body) {
        return api().submitSurvey(token, surveyId, body);
    }

    // ---- live classes ----
    /** Whether students may draw on the whiteboard in a live class, as the live settings last said. */
    public int getWhiteboardAccess() {
        // Returns 0 until setWhiteboardAccess stores a value; a null passed there removes the key.
        return getInt("whiteboardAccess", 0);
    }

    public void setWhiteboardAccess(Integer value) {
        put("whiteboardAccess", value);
    }

    /** Whether live classes for courses are assigned to a tutor, as the live settings last said. */
    public int getIsAssigneeEnabled() {
        // Returns 0 until setIsAssigneeEnabled stores a value.
        return getInt("isAssigneeEnabled", 0);
    }

    public void setIsAssigneeEnabled(Integer value) {
        put("isAssigneeEnabled", value);
    }

    public Observable<co.valmera.app.data.model.liveClasses.LiveSettingsResponse> fetchLiveSettings(String token, Integer isAgora, String stackType) {
        return api().fetchLiveSettings(token, isAgora, stackType);
    }

    public Observable<co.valmera.app.data.model.liveClasses.LiveDataResponseModel> fetchLiveData(String token, int entityId, int type, String entityType, Integer sessionId) {
        return api().fetchLiveData(token, entityId, type, entityType, sessionId);
    }

    public Observable<co.valmera.app.data.model.liveClasses.LiveSessionResponseModel> fetchLiveSession(String token, int sessionId) {
        return api().fetchLiveSession(token, sessionId);
    }

    public Observable<co.valmera.app.data.model.liveClasses.LiveSessionV3ResponseModel> fetchLiveSessionForService(String token, int sessionId, String entityType, int entityId) {
        return api().fetchLiveSessionForService(token, sessionId, entityType, entityId);
    }

    public Observable<co.valmera.app.data.model.liveClasses.CreateLiveSessionResponseModel> createLiveSession(String token, JsonObject body) {
        return api().createLiveSession(token, body);
    }

    public Observable<co.valmera.app.data.model.liveClasses.CreateLiveSessionResponseModel> updateLiveSession(String token, int sessionId, JsonObject body) {
        return api().updateLiveSession(token, sessionId, body);
    }

    public Observable<co.valmera.app.data.model.antmedia.createSessionRM.CreateData> createSessionForService(String token, JsonObject body) {
        return api().createSessionForService(token, body);
    }

    public Observable<BaseResponseModel> deleteLiveSession(String token, int sessionId) {
        return api().deleteLiveSession(token, sessionId);
    }

    public Observable<BaseResponseModel> forceEndLiveSession(String token) {
        return api().forceEndLiveSession(token);
    }

    public Observable<co.valmera.app.data.model.liveClasses.SessionInfoResponse> checkSessionConflicts(String token, JsonObject body) {
        return api().checkSessionConflicts(token, body);
    }

    public Observable<co.valmera.app.data.model.liveClasses.SlotSuggestionResponse> fetchSlotSuggestions(String token, JsonObject body) {
        return api().fetchSlotSuggestions(token, body);
    }

    public Observable<co.valmera.app.data.model.liveClasses.AssigneeListResponse> fetchAssignees(String token, String courseIds, int page) {
        // page is sent as it is; this class keeps no paging state.
        return api().fetchAssignees(token, courseIds, page);
    }

    public Observable<co.valmera.app.data.model.liveClasses.courseList.CourseListResponse> fetchLiveCourses(String token, String selectedIds, String query, int page) {
        return api().fetchLiveCourses(token, selectedIds, query, page);
    }

    public Observable<co.valmera.app.data.model.liveClasses.FolderListResponse> fetchGlobalFolders(String token, String courseIds, int parentFolderId, String query, int page) {
        return api().fetchGlobalFolders(token, courseIds, parentFolderId, query, page);
    }
}
