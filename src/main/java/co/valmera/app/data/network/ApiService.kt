package co.valmera.app.data.network

import co.valmera.app.data.model.counselling.CounsellingModel
import co.valmera.app.data.model.base.AuthTokenModel
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.gradingSetting.GradingSetting
import co.valmera.app.data.model.base.BlockedPackagesModel
import co.valmera.app.data.model.homework.AssignmentDetailResponse
import co.valmera.app.data.model.homework.AssignmentStudentDetailResponse
import co.valmera.app.data.model.homework.AssignmentStudentsResponse
import co.valmera.app.data.model.batch.overview.TimingsResponse
import co.valmera.app.data.model.batch.list.BatchBaseListModel
import co.valmera.app.data.model.events.EventResponseModel
import co.valmera.app.data.model.events.EventsResponseModel
import co.valmera.app.data.model.home.HomeDataResponse
import co.valmera.app.data.model.home.InAppRoadblockResponseModel
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.jwplayer.SubscriberData
import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.login_signup_otp.VerifyOtpResponse
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.model.login_signup_otp.UserDetailsResponse
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse
import co.valmera.app.data.model.payments.settings.FeeSettingsModel
import co.valmera.app.data.model.zoomAuth.ZoomAuthResponse
import co.valmera.app.data.model.zoomAuth.ZoomSessionResponse
import co.valmera.app.data.model.batch.list.BatchListModel
import co.valmera.app.data.model.batch.list.BatchStudentsModel
import co.valmera.app.data.model.batchV2.BatchesListingModel
import co.valmera.app.data.model.batch.list.ResourceStatusModel
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.credit.CreditHistoryModel
import co.valmera.app.data.model.credit.CreditInfo
import com.google.gson.JsonObject
import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.credit.RechargeHeaderData
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.data.model.wallet.PaymentOrderModel
import co.valmera.app.data.model.wallet.TransactionHistory
import co.valmera.app.data.model.wallet.WalletBalanceModel
import io.reactivex.Observable
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** The server's endpoints the app calls. */
interface ApiService {
    @POST("auth/refresh")
    fun refreshAuthToken(@Body body: JsonObject): Observable<AuthTokenModel>

    @POST("auth/refresh")
    fun refreshAuthTokenCall(@Body body: Map<String, @JvmSuppressWildcards Any?>): Call<AuthTokenModel>

    @GET("org/settings")
    fun fetchOrgSettings(@Query("deviceId") deviceId: String?, @Query("timeZone") timeZone: String?): Observable<OrgSettingsResponse>

    @POST("otp/generate")
    fun generateOtp(@Body body: JsonObject): Observable<GenerateOtpResponse>

    @POST("otp/verify")
    fun verifyOtp(@Body body: JsonObject): Observable<VerifyOtpResponse>

    @GET("org/details")
    fun fetchOrgDetails(@Header("Authorization") token: String?): Observable<OrgDetailsResponse>

    @GET("user/details")
    fun fetchUserDetails(@Header("Authorization") token: String?): Observable<UserDetailsResponse>

    @GET("fee/settings")
    fun fetchFeeSettings(@Header("Authorization") token: String?, @Query("tutorId") tutorId: Int?): Observable<FeeSettingsModel>

    @POST("lead")
    fun createLead(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<CreateLeadResponse>

    @POST("zoom/session")
    fun fetchZoomSession(@Header("Authorization") token: String?, @Header("name") name: String?,
                         @Header("imageUrl") imageUrl: String?, @Body body: JsonObject): Observable<ZoomSessionResponse>

    @POST("zoom/auth")
    fun fetchZoomAuthAccess(@Header("Authorization") token: String?, @Body body: String?): Observable<ZoomAuthResponse>

    @POST("zoom/entity")
    fun fetchZoomEntityData(@Header("Authorization") token: String?, @Header("name") name: String?,
                            @Header("imageUrl") imageUrl: String?, @Body body: JsonObject): Observable<ZoomSessionResponse>

    @GET("blocked-packages")
    fun fetchBlockedPackages(@Header("Authorization") token: String?): Observable<BlockedPackagesModel>

    @POST("device-token")
    fun registerDeviceToken(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    @POST("deeplink/track")
    fun trackDeeplink(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    @POST("content/sync")
    fun syncContent(@Header("Authorization") token: String?, @Body body: List<SubscriberData>): Call<BaseResponseModel>

    // ---- secure video player ----
    @POST("video/watched-duration")
    fun postWatchedDuration(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    // ---- homework review ----
    @GET("homework/{id}")
    fun fetchHomeworkDetails(@Header("Authorization") token: String?, @Path("id") homeworkId: Int,
                             @Query("batchCode") batchCode: String?): Observable<AssignmentDetailResponse>

    @GET("homework/{id}/students")
    fun fetchHomeworkStudents(@Header("Authorization") token: String?, @Path("id") homeworkId: Int, @Query("skip") skip: Int,
                              @Query("limit") limit: Int, @Query("q") query: String?, @Query("status") status: String?): Observable<AssignmentStudentsResponse>

    @PUT("homework/{id}")
    fun updateHomework(@Header("Authorization") token: String?, @Path("id") homeworkId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    @DELETE("homework/{id}")
    fun deleteHomework(@Header("Authorization") token: String?, @Path("id") homeworkId: Int): Observable<BaseResponseModel>

    @GET("homework/{id}/students/{studentHwId}")
    fun fetchStudentHomework(@Header("Authorization") token: String?, @Path("id") homeworkId: Int,
                             @Path("studentHwId") studentHwId: Int): Observable<AssignmentStudentDetailResponse>

    @PUT("homework/{id}/students/{studentHwId}/status")
    fun updateStudentHomeworkStatus(@Header("Authorization") token: String?, @Path("id") homeworkId: Int,
                                    @Path("studentHwId") studentHwId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    @POST("upload")
    fun uploadFile(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<JsonObject>

    // ---- batch class schedule ----
    @GET("batch/{batchId}/timings")
    fun fetchBatchTimings(@Header("Authorization") token: String?, @Path("batchId") batchId: Int,
                          @Query("day") day: Int): Observable<TimingsResponse>

    @POST("batch/{batchId}/timings")
    fun createClassTiming(@Header("Authorization") token: String?, @Path("batchId") batchId: Int,
                          @Body body: JsonObject): Observable<BaseResponseModel>

    @PUT("timing/{id}")
    fun updateClassTiming(@Header("Authorization") token: String?, @Path("id") id: Int,
                          @Body body: JsonObject): Observable<BaseResponseModel>

    @DELETE("timing/{id}")
    fun deleteTiming(@Header("Authorization") token: String?, @Path("id") id: Int): Observable<BaseResponseModel>

    // ---- batch announcements: preview, edit, delete ----
    @PUT("notices/{noticeId}")
    fun editNotice(@Header("Authorization") token: String?, @Path("noticeId") noticeId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    @DELETE("notices/{noticeId}")
    fun deleteNotice(@Header("Authorization") token: String?, @Path("noticeId") noticeId: Int): Observable<BaseResponseModel>

    // ---- batch details ----
    @GET("batches")
    fun fetchBatch(@Header("Authorization") token: String?, @Query("batchCode") batchCode: String?,
                   @Query("batchId") batchId: String?): Observable<BatchListModel>

    @GET("batches/{code}/tabs")
    fun fetchBatchTabsOrder(@Header("Authorization") token: String?, @Path("code") batchCode: String?): Observable<BatchTabsOrderSettings>

    @GET("batches/{code}/resources/status")
    fun fetchResourceStatus(@Header("Authorization") token: String?, @Path("code") batchCode: String?,
                            @Query("key") key: String?): Observable<ResourceStatusModel>

    /** A tab's list (announcements, tests, homework...): {"data": [items]}. */
    @GET("batches/{code}/{tab}")
    fun fetchBatchTabItems(@Header("Authorization") token: String?, @Path("code") batchCode: String?,
                           @Path("tab") tab: String): Observable<JsonObject>

    @GET("batches/{code}/students")
    fun fetchBatchStudents(@Header("Authorization") token: String?, @Path("code") batchCode: String?,
                           @Query("active") active: Int, @Query("q") query: String?): Observable<BatchStudentsModel>

    @POST("batches/{code}/announcements")
    fun createBatchNotice(@Header("Authorization") token: String?, @Path("code") batchCode: String?,
                          @Body body: JsonObject): Observable<BaseResponseModel>

    @GET("batches/{code}/requests")
    fun fetchStudentRequests(@Header("Authorization") token: String?, @Path("code") batchCode: String?): Observable<BatchStudentsModel>

    /** Answers a join request: answer is "accept" or "decline". */
    @POST("batches/{code}/requests/{studentId}/{answer}")
    fun answerStudentRequest(@Header("Authorization") token: String?, @Path("code") batchCode: String?,
                             @Path("studentId") studentId: Int, @Path("answer") answer: String): Observable<BaseResponseModel>

    @POST("batches/{code}/students")
    fun addBatchStudent(@Header("Authorization") token: String?, @Path("code") batchCode: String?,
                        @Body body: JsonObject): Observable<BatchStudentsModel>

    // ---- recharge ----
    /** Pricing and what is left of a credit type: type is sms or email. */
    @GET("recharge/{type}/details")
    fun fetchSmsDetails(@Header("Authorization") token: String?, @Path("type") type: String): Observable<SmsDetailsModel>

    @GET("recharge/live/details")
    fun fetchLiveStreamDetails(@Header("Authorization") token: String?): Observable<LiveStreamResponseModel>

    @GET("recharge/header")
    fun fetchRechargeHeader(@Header("Authorization") token: String?): Observable<RechargeHeaderData>

    /** Credits a paid recharge: body {paymentId, amount (paise), count}; type is sms, email or live. */
    @POST("recharge/{type}")
    fun recharge(@Header("Authorization") token: String?, @Path("type") type: String,
                 @Body body: JsonObject): Observable<BaseResponseModel>

    @GET("wallet/balance")
    fun fetchWalletBalance(@Header("Authorization") token: String?): Observable<DataResponse<WalletBalanceModel>>

    /** Opens a payment order to top the wallet up: body {amount (paise)}. */
    @POST("wallet/orders")
    fun createWalletOrder(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<DataResponse<PaymentOrderModel>>

    @GET("wallet/orders/{orderId}")
    fun fetchOrderStatus(@Header("Authorization") token: String?, @Path("orderId") orderId: String): Observable<DataResponse<PaymentOrderModel>>

    /** Buys credits from the wallet: body {amount (paise), count, typeId}. */
    @POST("wallet/pay")
    fun payViaWallet(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    // ---- coins ----
    @GET("coins/history")
    fun fetchCreditHistory(@Header("Authorization") token: String?, @Query("page") page: Int): Observable<CreditHistoryModel>

    /** Turns coins into SMS credits: {"coins": n}. */
    @POST("coins/redeem")
    fun redeemCoins(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    @GET("coins/info")
    fun fetchCreditInfo(@Header("Authorization") token: String?): Observable<CreditInfo.Response>

    // ---- create / edit event ----
    /** The signed-in tutor's batches. */
    @GET("tutor/batch-list")
    fun fetchTutorBatches(@Header("Authorization") token: String?): Observable<BatchBaseListModel>

    @POST("events")
    fun createEvent(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<EventResponseModel>

    @PUT("events/{id}")
    fun updateEvent(@Header("Authorization") token: String?, @Path("id") id: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    // ---- all / archived batches ----
    /** The signed-in tutor's batches: archived ones for type 1, active ones otherwise. */
    @GET("tutor/batches")
    fun fetchBatchesListing(@Header("Authorization") token: String?, @Query("q") query: String?,
                            @Query("sortBy") sortBy: String?, @Query("type") type: Int,
                            @Query("offset") offset: Int, @Query("limit") limit: Int): Observable<BatchesListingModel>

    // ---- custom grading ----
    /** The organisation's grade bands. */
    @GET("grading-settings")
    fun fetchGradingSettings(@Header("Authorization") token: String?): Observable<GradingSetting.Response>

    /** Replaces the grade bands: {"grades": {"A": {min, max}, ...}}. */
    @PUT("grading-settings")
    fun updateGradingSettings(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    // ---- wallet ----
    /** The wallet's transactions, newest first; filter names a period (today ... 3months), empty for all. */
    @GET("wallet/transactions")
    fun fetchWalletTransactions(@Header("Authorization") token: String?, @Query("filter") filter: String?): Observable<DataResponse<ArrayList<TransactionHistory>>>

    // ---- counselling videos ----
    /** One page of counselling videos with their heading. */
    @GET("counselling/videos")
    fun fetchCounsellingVideos(@Header("Authorization") token: String?, @Query("page") page: Int): Observable<CounsellingModel>

    // ---- tutor home ----
    @GET("home/tabs")
    fun fetchBottomTabs(@Header("Authorization") token: String?): Observable<BottomTabsResponse>

    @GET("home/details")
    fun fetchHomeData(@Header("Authorization") token: String?): Observable<HomeDataResponse>

    @GET("home/roadblocks")
    fun fetchInAppRoadblocks(@Header("Authorization") token: String?): Observable<InAppRoadblockResponseModel>

    @POST("home/terms/accept")
    fun acceptTermsAndConditions(@Header("Authorization") token: String?): Observable<BaseResponseModel>

    @GET("events")
    fun fetchEvents(@Header("Authorization") token: String?): Observable<EventsResponseModel>

    // ---- free resources ----
    /** A free resources list (videos, folders, tests): {"data": [items]}, narrowed by tag ids "1,2" and a folder. */
    @GET("free-resources/{type}")
    fun fetchFreeResources(@Header("Authorization") token: String?, @Path("type") type: String,
                           @Query("tags") tags: String?, @Query("folderId") folderId: String?): Observable<JsonObject>

    /** Whether a free video may be played now, with its YouTube key. */
    @GET("free-resources/videos/{id}/status")
    fun fetchFreeVideoStatus(@Header("Authorization") token: String?, @Path("id") videoId: String,
                             @Query("orgId") orgId: Int): Observable<ResourceStatusModel>

    @GET("free-resources/tags")
    fun fetchFreeResourceTags(@Header("Authorization") token: String?): Observable<DataResponse<ArrayList<NameId>>>

    /** A new study-material folder: {name, tags: [ids], parentFolderId, batchResource, batchResourceId}. */
    @POST("free-resources/folders")
    fun createFreeFolder(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    @PUT("free-resources/folders/{id}")
    fun updateFreeFolder(@Header("Authorization") token: String?, @Path("id") folderId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /** A new test folder: {name, tags: [ids], parentFolderId, isAdmin}. */
    @POST("free-resources/test-folders")
    fun createTestFolder(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    @PUT("free-resources/test-folders/{id}")
    fun updateTestFolder(@Header("Authorization") token: String?, @Path("id") folderId: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    /** Imports a test into a free test folder: {testId, name, folderId, epochStartTime, epochEndTime, noOfAttempts}. */
    @POST("free-resources/tests")
    fun importFreeTest(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    @PUT("free-resources/tests/{id}")
    fun editFreeTest(@Header("Authorization") token: String?, @Path("id") testId: String?, @Body body: JsonObject): Observable<BaseResponseModel>
}
