/*
 * Declares the Retrofit interface the network layer is built from. Each method pairs an HTTP verb
 * and relative path with header, path, query and body parts, and with the type its answer is
 * parsed into. Nearly every call takes the session token as the Authorization header, and Retrofit
 * leaves a header out when its value is null. Most calls return RxJava Observables, which send the
 * request on subscription and again on each new subscription; Call methods must be executed or
 * enqueued explicitly. Several flows chain calls, each using an id from the previous answer.
 */
package co.valmera.app.data.network

import co.valmera.app.data.model.base.AuthTokenModel
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.BlockedPackagesModel
import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.batch.list.BatchBaseListModel
import co.valmera.app.data.model.batch.list.BatchListModel
import co.valmera.app.data.model.batch.list.BatchStudentsModel
import co.valmera.app.data.model.batch.list.ResourceStatusModel
import co.valmera.app.data.model.batch.list.TotalBatchesModel
import co.valmera.app.data.model.batch.overview.TimingsResponse
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.batchV2.BatchesListingModel
import co.valmera.app.data.model.caretaker.GetTutorsModel
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.counselling.CounsellingModel
import co.valmera.app.data.model.credit.CreditHistoryModel
import co.valmera.app.data.model.credit.CreditInfo
import co.valmera.app.data.model.credit.RechargeHeaderData
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.model.enquiry.EnquiryListActivityModel
import co.valmera.app.data.model.events.EventResponseModel
import co.valmera.app.data.model.gradingSetting.GradingSetting
import co.valmera.app.data.model.grow.posters.PosterItemModel
import co.valmera.app.data.model.homework.AssignmentDetailResponse
import co.valmera.app.data.model.homework.AssignmentStudentDetailResponse
import co.valmera.app.data.model.homework.AssignmentStudentsResponse
import co.valmera.app.data.model.events.EventsResponseModel
import co.valmera.app.data.model.home.HomeDataResponse
import co.valmera.app.data.model.home.InAppRoadblockResponseModel
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.jwplayer.SubscriberData
import co.valmera.app.data.model.leaderboard.LeaderboardResponse
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.login_signup_otp.UserDetailsResponse
import co.valmera.app.data.model.login_signup_otp.VerifyOtpResponse
import co.valmera.app.data.model.notifications.NotificationResponse
import co.valmera.app.data.model.notifications.NotificationRecipientsModel
import co.valmera.app.data.model.notifications.landing.LandingScreenResponseModel
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse
import co.valmera.app.data.model.payments.ezcredit.EzCreditScheme
import co.valmera.app.data.model.payments.settings.FeeSettings
import co.valmera.app.data.model.payments.settings.FeeSettingsModel
import co.valmera.app.data.model.payments.structure.FeeStructure
import co.valmera.app.data.model.payments.structure.FeeStructureModel
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.data.model.s3Upload.UploadResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.model.user.DeleteUserApiModel
import co.valmera.app.data.model.wallet.PaymentOrderModel
import co.valmera.app.data.model.wallet.TransactionHistory
import co.valmera.app.data.model.wallet.WalletBalanceModel
import co.valmera.app.data.model.zoomAuth.ZoomAuthResponse
import co.valmera.app.data.model.zoomAuth.ZoomSessionResponse
import com.google.gson.JsonObject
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
import retrofit2.http.QueryMap

/** The server's endpoints the app calls. */
interface ApiService {
    /**
     * Sends no Authorization header, so whatever identifies the session must be in the JSON body.
     * Shares its path with refreshAuthTokenCall.
     */
    @POST("auth/refresh")
    fun refreshAuthToken(@Body body: JsonObject): Observable<AuthTokenModel>

    @POST("auth/refresh")
    fun refreshAuthTokenCall(@Body body: Map<String, @JvmSuppressWildcards Any?>): Call<AuthTokenModel>

    /**
     * Sends no token. Both queries are nullable: a null deviceId or timeZone drops that parameter
     * from the URL rather than sending an empty one.
     */
    @GET("org/settings")
    fun fetchOrgSettings(@Query("deviceId") deviceId: String?, @Query("timeZone") timeZone: String?): Observable<OrgSettingsResponse>

    /**
     * Sends no Authorization header, so the JSON body carries what the OTP goes to; its
     * GenerateOtpResponse precedes a verifyOtp call.
     */
    @POST("otp/generate")
    fun generateOtp(@Body body: JsonObject): Observable<GenerateOtpResponse>

    /**
     * Sends no token, and its answer shares the VerifyOtpResponse type with signUp.
     */
    @POST("otp/verify")
    fun verifyOtp(@Body body: JsonObject): Observable<VerifyOtpResponse>

    /**
     * Posts without a token and parses into VerifyOtpResponse, the type verifyOtp also returns.
     */
    @POST("signup")
    fun signUp(@Body body: JsonObject): Observable<VerifyOtpResponse>

    /**
     * The token is passed in per call, like every authorised method here; with a null token the
     * header is dropped and the request goes out unauthenticated.
     */
    @GET("org/details")
    fun fetchOrgDetails(@Header("Authorization") token: String?): Observable<OrgDetailsResponse>

    /**
     * Returns the details of the user the given token belongs to; there are no other inputs.
     */
    @GET("user/details")
    fun fetchUserDetails(@Header("Authorization") token: String?): Observable<UserDetailsResponse>

    /**
     * tutorId is an Int?: null omits the query, and a value such as 42 sends ?tutorId=42. The
     * answer type is the same FeeSettingsModel that updateFeeSettings returns.
     */
    @GET("fee/settings")
    fun fetchFeeSettings(@Header("Authorization") token: String?, @Query("tutorId") tutorId: Int?): Observable<FeeSettingsModel>

    /**
     * Creates a lead from the JSON body and answers a CreateLeadResponse, the type
     * payFeesWithEzCred also returns.
     */
    @POST("lead")
    fun createLead(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<CreateLeadResponse>

    /**
     * name and imageUrl travel as HTTP headers, not in the body, and a null one is left out.
     * OkHttp rejects header values with characters outside printable ASCII, so a name with such
     * characters fails before the request is sent.
     */
    @POST("zoom/session")
    fun fetchZoomSession(@Header("Authorization") token: String?, @Header("name") name: String?,
                         @Header("imageUrl") imageUrl: String?, @Body body: JsonObject): Observable<ZoomSessionResponse>

    @POST("zoom/auth")
    fun fetchZoomAuthAccess(@Header("Authorization") token: String?, @Body body: String?): Observable<ZoomAuthResponse>

    /**
     * Takes the same extra headers as fetchZoomSession and parses into the same
     * ZoomSessionResponse, so ZoomData serves both.
     */
    @POST("zoom/entity")
    fun fetchZoomEntityData(@Header("Authorization") token: String?, @Header("name") name: String?,
                            @Header("imageUrl") imageUrl: String?, @Body body: JsonObject): Observable<ZoomSessionResponse>

    /**
     * Has no query or body, so the answer depends only on the token sent.
     */
    @GET("blocked-packages")
    fun fetchBlockedPackages(@Header("Authorization") token: String?): Observable<BlockedPackagesModel>

    /**
     * Registers the device token held in the JSON body and answers only the shared
     * BaseResponseModel.
     */
    @POST("device-token")
    fun registerDeviceToken(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * Reports a deeplink event described in the body; the answer is only the shared base response.
     */
    @POST("deeplink/track")
    fun trackDeeplink(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * Returns a Call, run with execute() or enqueue(); a Call runs once and must be cloned to
     * retry. The list of SubscriberData is converted into a JSON array body.
     */
    @POST("content/sync")
    fun syncContent(@Header("Authorization") token: String?, @Body body: List<SubscriberData>): Call<BaseResponseModel>

    // ---- secure video player ----
    @POST("video/watched-duration")
    fun postWatchedDuration(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    // ---- homework review ----
    @GET("homework/{id}")
    fun fetchHomeworkDetails(@Header("Authorization") token: String?, @Path("id") homeworkId: Int,
                             @Query("batchCode") batchCode: String?): Observable<AssignmentDetailResponse>

    /**
     * Paged by skip and limit, so with limit 20 the third page is skip 40. q and status are
     * dropped when null, while skip and limit are always sent.
     */
    @GET("homework/{id}/students")
    fun fetchHomeworkStudents(@Header("Authorization") token: String?, @Path("id") homeworkId: Int, @Query("skip") skip: Int,
                              @Query("limit") limit: Int, @Query("q") query: String?, @Query("status") status: String?): Observable<AssignmentStudentsResponse>

    /**
     * Changes the homework named by the path id with the fields in the JSON body.
     */
    @PUT("homework/{id}")
    fun updateHomework(@Header("Authorization") token: String?, @Path("id") homeworkId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * Carries no body: the id in the path alone names the homework to delete.
     */
    @DELETE("homework/{id}")
    fun deleteHomework(@Header("Authorization") token: String?, @Path("id") homeworkId: Int): Observable<BaseResponseModel>

    /**
     * Both ids are Int path segments, so homework 12 and student homework 5 give
     * homework/12/students/5.
     */
    @GET("homework/{id}/students/{studentHwId}")
    fun fetchStudentHomework(@Header("Authorization") token: String?, @Path("id") homeworkId: Int,
                             @Path("studentHwId") studentHwId: Int): Observable<AssignmentStudentDetailResponse>

    /**
     * Sets a student's homework status from the JSON body under the two path ids, with the same
     * path shape as fetchStudentHomework.
     */
    @PUT("homework/{id}/students/{studentHwId}/status")
    fun updateStudentHomeworkStatus(@Header("Authorization") token: String?, @Path("id") homeworkId: Int,
                                    @Path("studentHwId") studentHwId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * Answers a raw JsonObject, so the caller reads whatever keys the upload returns;
     * generateSignedUrls, by contrast, parses into a typed model.
     */
    @POST("upload")
    fun uploadFile(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<JsonObject>

    // ---- batch class schedule ----
    @GET("batch/{batchId}/timings")
    fun fetchBatchTimings(@Header("Authorization") token: String?, @Path("batchId") batchId: Int,
                          @Query("day") day: Int): Observable<TimingsResponse>

    /**
     * Adds a timing to the batch in the path; updateClassTiming and deleteTiming then address that
     * timing by its own id under timing/, not under the batch.
     */
    @POST("batch/{batchId}/timings")
    fun createClassTiming(@Header("Authorization") token: String?, @Path("batchId") batchId: Int,
                          @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * The PUT replaces the timing's fields with those in the JSON body, addressed by the timing id
     * alone.
     */
    @PUT("timing/{id}")
    fun updateClassTiming(@Header("Authorization") token: String?, @Path("id") id: Int,
                          @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * Deletes by timing id alone; no batch id or body is sent.
     */
    @DELETE("timing/{id}")
    fun deleteTiming(@Header("Authorization") token: String?, @Path("id") id: Int): Observable<BaseResponseModel>

    // ---- batch announcements: preview, edit, delete ----
    @PUT("notices/{noticeId}")
    fun editNotice(@Header("Authorization") token: String?, @Path("noticeId") noticeId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * Deletes an announcement by id; editNotice targets the same notices/{noticeId} path with PUT.
     */
    @DELETE("notices/{noticeId}")
    fun deleteNotice(@Header("Authorization") token: String?, @Path("noticeId") noticeId: Int): Observable<BaseResponseModel>

    // ---- batch details ----
    @GET("batches")
    fun fetchBatch(@Header("Authorization") token: String?, @Query("batchCode") batchCode: String?,
                   @Query("batchId") batchId: String?): Observable<BatchListModel>

    /**
     * batchCode must be non-null in practice: Retrofit refuses a null path value, so the call
     * fails without reaching the server. The same holds for every batches/{code} call.
     */
    @GET("batches/{code}/tabs")
    fun fetchBatchTabsOrder(@Header("Authorization") token: String?, @Path("code") batchCode: String?): Observable<BatchTabsOrderSettings>

    /**
     * key is optional and omitted when null, while the code path segment must have a value.
     */
    @GET("batches/{code}/resources/status")
    fun fetchResourceStatus(@Header("Authorization") token: String?, @Path("code") batchCode: String?,
                            @Query("key") key: String?): Observable<ResourceStatusModel>

    /** A tab's list (announcements, tests, homework...): {"data": [items]}. */
    @GET("batches/{code}/{tab}")
    fun fetchBatchTabItems(@Header("Authorization") token: String?, @Path("code") batchCode: String?,
                           @Path("tab") tab: String): Observable<JsonObject>

    /**
     * active is an Int and always sent, e.g. ?active=1, and q is dropped when null.
     * fetchTestStudents shares this path but sends testId instead of active and q.
     */
    @GET("batches/{code}/students")
    fun fetchBatchStudents(@Header("Authorization") token: String?, @Path("code") batchCode: String?,
                           @Query("active") active: Int, @Query("q") query: String?): Observable<BatchStudentsModel>

    /**
     * Posts a new announcement under the batch; later edits and deletions use the
     * notices/{noticeId} calls.
     */
    @POST("batches/{code}/announcements")
    fun createBatchNotice(@Header("Authorization") token: String?, @Path("code") batchCode: String?,
                          @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * Pending join requests come back as BatchStudentsModel, the type the students list uses, and
     * each one is then answered through answerStudentRequest.
     */
    @GET("batches/{code}/requests")
    fun fetchStudentRequests(@Header("Authorization") token: String?, @Path("code") batchCode: String?): Observable<BatchStudentsModel>

    /** Answers a join request: answer is "accept" or "decline". */
    @POST("batches/{code}/requests/{studentId}/{answer}")
    fun answerStudentRequest(@Header("Authorization") token: String?, @Path("code") batchCode: String?,
                             @Path("studentId") studentId: Int, @Path("answer") answer: String): Observable<BaseResponseModel>

    /**
     * Adds a student described in the JSON body and answers with a BatchStudentsModel rather than
     * the base response.
     */
    @POST("batches/{code}/students")
    fun addBatchStudent(@Header("Authorization") token: String?, @Path("code") batchCode: String?,
                        @Body body: JsonObject): Observable<BatchStudentsModel>

    // ---- recharge ----
    /** Pricing and what is left of a credit type: type is sms or email. */
    @GET("recharge/{type}/details")
    fun fetchSmsDetails(@Header("Authorization") token: String?, @Path("type") type: String): Observable<SmsDetailsModel>

    /**
     * The live counterpart of fetchSmsDetails, with its own response type; recharge with type live
     * is the matching purchase call.
     */
    @GET("recharge/live/details")
    fun fetchLiveStreamDetails(@Header("Authorization") token: String?): Observable<LiveStreamResponseModel>

    /**
     * Takes nothing but the token and returns the recharge header data.
     */
    @GET("recharge/header")
    fun fetchRechargeHeader(@Header("Authorization") token: String?): Observable<RechargeHeaderData>

    /** Credits a paid recharge: body {paymentId, amount (paise), count}; type is sms, email or live. */
    @POST("recharge/{type}")
    fun recharge(@Header("Authorization") token: String?, @Path("type") type: String,
                 @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * Wrapped in DataResponse. The inner availableCredits is in rupees while order and recharge
     * amounts are in paise, so a balance of 250.0 matches an amount of 25000.
     */
    @GET("wallet/balance")
    fun fetchWalletBalance(@Header("Authorization") token: String?): Observable<DataResponse<WalletBalanceModel>>

    /** Opens a payment order to top the wallet up: body {amount (paise)}. */
    @POST("wallet/orders")
    fun createWalletOrder(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<DataResponse<PaymentOrderModel>>

    /**
     * Reads the status of an order opened by createWalletOrder, using the orderId from that
     * answer; it can only be called once createWalletOrder has returned.
     */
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

    /**
     * Coin information comes back as the nested CreditInfo.Response type.
     */
    @GET("coins/info")
    fun fetchCreditInfo(@Header("Authorization") token: String?): Observable<CreditInfo.Response>

    // ---- create / edit event ----
    /** The signed-in tutor's batches. */
    @GET("tutor/batch-list")
    fun fetchTutorBatches(@Header("Authorization") token: String?): Observable<BatchBaseListModel>

    /**
     * Creates an event and answers with an EventResponseModel; updateEvent later addresses the
     * event by its id.
     */
    @POST("events")
    fun createEvent(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<EventResponseModel>

    /**
     * Replaces the event's fields with those in the body; the answer is only the base response.
     */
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

    /**
     * Takes only the token, like fetchBottomTabs, and returns the home data as a HomeDataResponse.
     */
    @GET("home/details")
    fun fetchHomeData(@Header("Authorization") token: String?): Observable<HomeDataResponse>

    /**
     * Returns the in-app roadblocks for the session as an InAppRoadblockResponseModel.
     */
    @GET("home/roadblocks")
    fun fetchInAppRoadblocks(@Header("Authorization") token: String?): Observable<InAppRoadblockResponseModel>

    /**
     * A POST with neither body nor query: the token alone identifies who accepted.
     */
    @POST("home/terms/accept")
    fun acceptTermsAndConditions(@Header("Authorization") token: String?): Observable<BaseResponseModel>

    /**
     * A GET on events lists them, while createEvent POSTs to the same path.
     */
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

    /**
     * Returns the tags as NameId rows; their ids are what the tags query and folder bodies of the
     * other free-resource calls carry.
     */
    @GET("free-resources/tags")
    fun fetchFreeResourceTags(@Header("Authorization") token: String?): Observable<DataResponse<ArrayList<NameId>>>

    /** A new study-material folder: {name, tags: [ids], parentFolderId, batchResource, batchResourceId}. */
    @POST("free-resources/folders")
    fun createFreeFolder(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * Changes the folder named by the Int id; createFreeFolder makes one with a POST to the
     * collection path.
     */
    @PUT("free-resources/folders/{id}")
    fun updateFreeFolder(@Header("Authorization") token: String?, @Path("id") folderId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /** A new test folder: {name, tags: [ids], parentFolderId, isAdmin}. */
    @POST("free-resources/test-folders")
    fun createTestFolder(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * Unlike updateFreeFolder, the id here is a String?, and a null id is refused by Retrofit as a
     * path value.
     */
    @PUT("free-resources/test-folders/{id}")
    fun updateTestFolder(@Header("Authorization") token: String?, @Path("id") folderId: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    /** Imports a test into a free test folder: {testId, name, folderId, epochStartTime, epochEndTime, noOfAttempts}. */
    @POST("free-resources/tests")
    fun importFreeTest(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * testId is a nullable String path value that must still be set; the body holds the fields to
     * change.
     */
    @PUT("free-resources/tests/{id}")
    fun editFreeTest(@Header("Authorization") token: String?, @Path("id") testId: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    // ---- tutor tools ----
    /** A batch's active students a test can be assigned to. */
    @GET("batches/{code}/students")
    fun fetchTestStudents(@Header("Authorization") token: String?, @Path("code") batchCode: String?,
                          @Query("testId") testId: Int?): Observable<BatchStudentsModel>

    /** The marketing posters of a category (-1 for all). */
    @GET("grow/posters")
    fun fetchPosters(@Header("Authorization") token: String?, @Query("category") category: Int): Observable<DataResponse<ArrayList<PosterItemModel>>>

    /** An enquiry's activities; caretakerId names the tutor a caretaker acts for (-1: the caller's own). */
    @GET("enquiries/{id}/activities")
    fun fetchEnquiryActivities(@Header("Authorization") token: String?, @Path("id") enquiryId: Int,
                               @Query("caretakerId") caretakerId: Int): Observable<EnquiryListActivityModel>

    /**
     * caretakerId is an Int, so it is always sent, -1 included. Every enquiry call carries it
     * except addEnquiryStudent and addEnquiry.
     */
    @PUT("enquiries/{id}/status")
    fun updateEnquiryStatus(@Header("Authorization") token: String?, @Path("id") enquiryId: Int,
                            @Query("caretakerId") caretakerId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /** Plans a call, demo or counselling session: {type, endTime}. */
    @POST("enquiries/{id}/activities")
    fun addEnquiryActivity(@Header("Authorization") token: String?, @Path("id") enquiryId: Int,
                           @Query("caretakerId") caretakerId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /** Marks an activity {status}: done or missed. */
    @PUT("enquiries/{id}/activities/{activityId}")
    fun markEnquiryActivity(@Header("Authorization") token: String?, @Path("id") enquiryId: Int, @Path("activityId") activityId: Int,
                            @Query("caretakerId") caretakerId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * Has no body: the path id and the caretakerId query say which enquiry goes and on whose
     * behalf.
     */
    @DELETE("enquiries/{id}")
    fun deleteEnquiry(@Header("Authorization") token: String?, @Path("id") enquiryId: Int,
                      @Query("caretakerId") caretakerId: Int): Observable<BaseResponseModel>

    /** Adds the enquirer as a student to batches: {name, mobile, batchIds}. */
    @POST("enquiries/{id}/students")
    fun addEnquiryStudent(@Header("Authorization") token: String?, @Path("id") enquiryId: Int,
                          @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * Answers the updated Enquiry in a DataResponse, unlike the other enquiry writes, which return
     * only the base response.
     */
    @PUT("enquiries/{id}")
    fun editEnquiry(@Header("Authorization") token: String?, @Path("id") enquiryId: Int,
                    @Query("caretakerId") caretakerId: Int, @Body body: JsonObject): Observable<DataResponse<Enquiry>>

    /** The organisation's registered students and parents; type 2 students, 3 parents, none for both. */
    @GET("users/registered")
    fun fetchRegisteredUsers(@Header("Authorization") token: String?, @Query("type") type: Int?, @Query("q") query: String?,
                             @Query("skip") skip: Int, @Query("limit") limit: Int): Observable<DeleteUserApiModel>

    /** Deletes registered users: {userIds}. */
    @POST("users/registered/delete")
    fun deleteRegisteredUsers(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    // ---- coupons ----
    /** The signed-in tutor's organisation's coupons, newest first. */
    @GET("coupons")
    fun fetchCoupons(@Header("Authorization") token: String?): Observable<DataResponse<ArrayList<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel>>>

    /** The coupon holding a code, if any: a coupon in the answer means the code is taken. */
    @GET("coupons/check")
    fun checkCouponCode(@Header("Authorization") token: String?, @Query("code") code: String): Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel>

    /**
     * Fetches a coupon by the code in the path; code is non-null here, unlike in
     * fetchCouponDetails.
     */
    @GET("coupons/{code}")
    fun fetchCoupon(@Header("Authorization") token: String?, @Path("code") code: String): Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel>

    /**
     * The body is a typed CouponCreateModel converted to JSON, not a JsonObject; updateCoupon
     * sends the same model.
     */
    @POST("coupons")
    fun createCoupon(@Header("Authorization") token: String?, @Body body: co.valmera.app.data.model.coupon.CouponCreateModel): Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel>

    /**
     * Sends the same body model as createCoupon, as a PUT to the coupon's code.
     */
    @PUT("coupons/{code}")
    fun updateCoupon(@Header("Authorization") token: String?, @Path("code") code: String, @Body body: co.valmera.app.data.model.coupon.CouponCreateModel): Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel>

    /**
     * code is nullable, but a null value is refused as a path value and the call never reaches the
     * server.
     */
    @GET("coupons/{code}/details")
    fun fetchCouponDetails(@Header("Authorization") token: String?, @Path("code") code: String?): Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponDetailResponse>

    /** Changes fields of a coupon: {"active"}, {"minimumCartValueAllowed"}, {"totalLimit"} or {"userLimit"} (-1 unlimited). */
    @retrofit2.http.PATCH("coupons/{code}")
    fun patchCoupon(@Header("Authorization") token: String?, @Path("code") code: String?, @Body body: JsonObject): Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponActionResponse>

    /**
     * Returns CouponActionResponse like patchCoupon, and sends no body.
     */
    @DELETE("coupons/{code}")
    fun deleteCoupon(@Header("Authorization") token: String?, @Path("code") code: String?): Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponActionResponse>

    /** Replaces a coupon's courses or students by the logged selection events: {"appliedFiltersCourses"} or {"appliedFiltersUsers"}. */
    @PUT("coupons/{code}/selection")
    fun updateCouponSelection(@Header("Authorization") token: String?, @Path("code") code: String, @Body body: JsonObject): Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel>

    /** One page of the students a coupon is for. */
    @GET("coupons/{code}/students")
    fun fetchCouponStudents(@Header("Authorization") token: String?, @Path("code") code: String?,
                            @Query("offset") offset: Int, @Query("limit") limit: Int): Observable<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStudentBaseModel>

    /** One page of the organisation's students a coupon can be given to, by search text and filters. */
    @GET("coupons/eligible-students")
    fun fetchCouponEligibleStudents(@Header("Authorization") token: String?, @Query("q") query: String?,
                                    @retrofit2.http.QueryMap filters: Map<String, String>,
                                    @Query("offset") offset: Int, @Query("limit") limit: Int): Observable<qg.CouponSelectionModel>

    /** One page of store courses, by search text and filters (priceRange "[min,max]"...). */
    @GET("coupons/courses")
    fun fetchCouponCourses(@Header("Authorization") token: String?, @Query("q") query: String?,
                           @retrofit2.http.QueryMap filters: Map<String, String>,
                           @Query("offset") offset: Int, @Query("limit") limit: Int): Observable<co.valmera.app.data.model.videostore.course.CourseListModel>

    /** The filters of a list: 1 courses, 2 students. */
    @GET("coupons/filters")
    fun fetchCouponFilters(@Header("Authorization") token: String?, @Query("type") type: Int): Observable<genericfilter.GenericFiltersModel>

    /** Lines the server keeps for a coupon: "history", "usages" or "courses". */
    @GET("coupons/{code}/{records}")
    fun fetchCouponRecords(@Header("Authorization") token: String?, @Path("code") code: String?, @Path("records") records: String): Observable<DataResponse<ArrayList<String>>>

    // ---- profiles ----
    /** Adds a parent to the student named in the body. */
    @POST("parents")
    fun addParent(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    /** Changes a parent's name and contact. */
    @PUT("parents/{id}")
    fun updateParent(@Header("Authorization") token: String?, @Path("id") parentId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /** A user's fee instalments; categoryId -1 for every fee category. */
    @GET("users/{id}/fees")
    fun fetchUserPayments(@Header("Authorization") token: String?, @Path("id") userId: Int,
                          @Query("categoryId") categoryId: Int): Observable<co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel>

    /**
     * Takes two path ids, the user fee and its instalment, e.g. fees/8/instalments/3/reminder; the
     * body carries the reminder's details.
     */
    @POST("fees/{userFeeId}/instalments/{id}/reminder")
    fun sendFeeReminder(@Header("Authorization") token: String?, @Path("userFeeId") userFeeId: Int,
                        @Path("id") instalmentId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /** Starts an EMI application for an instalment; the answer carries the lender's page. */
    @POST("fees/instalments/{id}/ezcred")
    fun payFeesWithEzCred(@Header("Authorization") token: String?, @Path("id") instalmentId: Int): Observable<CreateLeadResponse>

    /** Whether an email already belongs to a user: {"data": {"exists": 0|1}}. */
    @POST("profile/email/verify")
    fun verifyEmail(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<co.valmera.app.data.model.editProfile.VerifyEmailResponseModel>

    /** Saves profile fields of a user: {"fields": [{key, value}]}. */
    @PUT("users/{id}/profile")
    fun updateProfileSection(@Header("Authorization") token: String?, @Path("id") userId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /** Sends a code confirming a profile change to a contact: {"data": {"sessionId"}}. */
    @POST("profile/otp")
    fun sendProfileOtp(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<JsonObject>

    /** Checks the code and applies the change (the new email, or the bank details). */
    @POST("profile/otp/verify")
    fun verifyProfileOtp(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>
    // ---- chat ----
    /** Signed urls to PUT files to: {fileType, count, isPublic}. */
    @POST("uploads/signed-urls")
    fun generateSignedUrls(@Header("Authorization") token: String?, @Body body: JsonObject): Call<UploadResponseModel>

    // ---- user profile ----
    /** A user's profile tabs and who the user is. */
    @GET("users/{id}/profile/tabs")
    fun fetchProfileTabs(@Header("Authorization") token: String?, @Path("id") userId: Int): Observable<co.valmera.app.data.model.studentprofile.TabsResponseModel>

    /** The rows of one profile tab (batches, courses, performance, assignments). */
    @GET("users/{id}/profile/tabs/{tab}")
    fun fetchProfileTabItems(@Header("Authorization") token: String?, @Path("id") userId: Int,
                             @Path("tab") tabName: Int): Observable<co.valmera.app.data.model.studentprofile.ProfileTabItemsResponse>

    /** A user's profile sections with their fields. */
    @GET("users/{id}/profile")
    fun fetchProfileSections(@Header("Authorization") token: String?, @Path("id") userId: Int): Observable<DataResponse<ArrayList<co.valmera.app.data.model.studentprofile.info.InfoAdapterModel>>>

    /** Sets a user's photo: {"imageUrl"}; an empty url removes it. */
    @PUT("users/{id}/image")
    fun updateProfileImage(@Header("Authorization") token: String?, @Path("id") userId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /** Sets a student active or inactive: {"isActive": 0|1}. */
    @PUT("students/{id}/active")
    fun setStudentActive(@Header("Authorization") token: String?, @Path("id") studentId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * Deletes the user with that id, with no body, and answers only the shared response.
     */
    @DELETE("users/{id}")
    fun deleteUser(@Header("Authorization") token: String?, @Path("id") userId: Int): Observable<BaseResponseModel>
    // ---- fee management ----
    /** Saves the fee settings of the tutor the query names (the signed-in tutor's without one). */
    @PUT("fee/settings")
    fun updateFeeSettings(@Header("Authorization") token: String?, @QueryMap params: Map<String, String>,
                          @Body settings: FeeSettings): Observable<FeeSettingsModel>

    @GET("fee/structures")
    fun fetchFeeStructures(@Header("Authorization") token: String?, @QueryMap params: Map<String, String>): Observable<FeeStructureModel>

    /**
     * A DELETE that sends a params map as its query string, alongside the id in the path.
     */
    @DELETE("fee/structures/{id}")
    fun deleteFeeStructure(@Header("Authorization") token: String?, @Path("id") id: Int,
                           @QueryMap params: Map<String, String>): Observable<BaseResponseModel>

    /**
     * Takes a typed FeeStructure body; updateFeeStructure sends the same model by id.
     */
    @POST("fee/structures")
    fun createFeeStructure(@Header("Authorization") token: String?, @Body structure: FeeStructure): Observable<BaseResponseModel>

    /**
     * A PUT of the whole FeeStructure to the structure's id, answered with the base response.
     */
    @PUT("fee/structures/{id}")
    fun updateFeeStructure(@Header("Authorization") token: String?, @Path("id") id: Int, @Body structure: FeeStructure): Observable<BaseResponseModel>

    /**
     * Returns the EMI schemes as the nested EzCreditScheme.Response type.
     */
    @GET("ezcredit/schemes")
    fun fetchEzCreditSchemes(@Header("Authorization") token: String?): Observable<EzCreditScheme.Response>

    /** A page of the tutor's students, narrowed by name and by batch ids ("[3,7]"). */
    @GET("fee/students")
    fun fetchFeeStudents(@Header("Authorization") token: String?, @Query("q") query: String?, @Query("batchIds") batchIds: String?,
                         @Query("offset") offset: Int, @Query("limit") limit: Int): Observable<DataResponse<ArrayList<StudentBaseModel>>>

    /** The signed-in tutor's active batches, for the students picker's filter. */
    @GET("tutor/batches")
    fun fetchFeeBatches(@Header("Authorization") token: String?): Observable<TotalBatchesModel>

    /** The tutors whose fees the signed-in user may see, with their premium status. */
    @GET("fee/tutors")
    fun fetchFeeTutors(@Header("Authorization") token: String?): Observable<GetTutorsModel>

    /** Fees of one status (unpaid, upcoming, paid): the tutor's (tutorId, else one's own), or a student's own. */
    @GET("fee/transactions")
    fun fetchFeeTransactions(@Header("Authorization") token: String?, @Query("status") status: String,
                             @Query("tutorId") tutorId: Int?): Observable<DataResponse<ArrayList<FeeTransaction>>>

    /** A fee record: the amount due from each student named, by the due date. */
    @POST("fee/records")
    fun createFeeRecord(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    // ---- broadcasts, categories, feedback and notifications ----
    /** Sends a broadcast: the message to the users chosen, or to all matching the filters but those left out. */
    @POST("chat/broadcast")
    fun sendBroadcast(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<JsonObject>

    /** The interest categories: the top level, or the sub-categories of the parents named (comma-separated ids). */
    @GET("chat/categories")
    fun fetchCategories(@Header("Authorization") token: String?, @Query("parentIds") parentIds: String?): Observable<CategoryResponseModel>

    /** Saves the categories chosen: {"categoryIds": [..]}; answers a message and a deeplink. */
    @POST("chat/categories")
    fun saveCategories(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<JsonObject>

    /** The feedback question pending for the user, or the one with the id given. */
    @GET("feedback/question")
    fun fetchFeedbackQuestion(@Header("Authorization") token: String?, @Query("id") id: String?): Observable<JsonObject>

    /** Stores an answer: {"feedbackId", "optionIds": [..]}. */
    @POST("feedback/answer")
    fun submitFeedback(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<JsonObject>

    /** One page of a notification tab: received, sent or scheduled. */
    @GET("notifications")
    fun fetchNotifications(@Header("Authorization") token: String?, @Query("type") type: String?, @Query("page") page: Int): Observable<NotificationResponse>

    /**
     * Marks one notification read by its String id and returns raw JSON.
     */
    @PUT("notifications/{id}/read")
    fun markNotificationRead(@Header("Authorization") token: String?, @Path("id") id: String): Observable<JsonObject>

    /**
     * A POST with no body: the token alone marks every notification read.
     */
    @POST("notifications/read-all")
    fun markAllNotificationsRead(@Header("Authorization") token: String?): Observable<JsonObject>

    /**
     * Deletes a notification by id and returns raw JSON for the caller to read.
     */
    @DELETE("notifications/{id}")
    fun deleteNotification(@Header("Authorization") token: String?, @Path("id") id: String): Observable<JsonObject>

    /**
     * Creates a notification from the body; updateNotification edits one by id with a body of the
     * same kind.
     */
    @POST("notifications")
    fun createNotification(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<JsonObject>

    /**
     * A PUT of the edited notification, where id is a non-null String path value.
     */
    @PUT("notifications/{id}")
    fun updateNotification(@Header("Authorization") token: String?, @Path("id") id: String, @Body body: JsonObject): Observable<JsonObject>

    /** The screens a notification can open, with their parameters. */
    @GET("notifications/landing-screens")
    fun fetchLandingScreens(@Header("Authorization") token: String?): Observable<LandingScreenResponseModel>

    /** The audiences a notification can go to: app-download groups, batches and courses. */
    @GET("notifications/recipients")
    fun fetchNotificationRecipients(@Header("Authorization") token: String?): Observable<NotificationRecipientsModel>
    // ---- offline downloads, players, content sync ----
    /** Watch progress of one content item (last position, durations, view counts). */
    @PUT("content/{id}/progress")
    fun updateContentProgress(@Header("Authorization") token: String?, @Path("id") contentId: String,
                              @Body body: JsonObject): Call<BaseResponseModel>
    // ---- leaderboard ----
    /** A page of a test's ranks: one batch's (batchTestId) or the institute's, narrowed to batchIds. */
    @GET("leaderboards/tests/{testId}")
    fun fetchTestLeaderboard(@Header("Authorization") token: String?, @Path("testId") testId: Int,
                             @Query("batchTestId") batchTestId: Int, @Query("batchIds") batchIds: String,
                             @Query("limit") limit: Int, @Query("page") page: Int): Observable<LeaderboardResponse>

    /** A page of the ranks on one content item of a course. */
    @GET("leaderboards/courses/{courseId}/contents/{contentId}")
    fun fetchCourseLeaderboard(@Header("Authorization") token: String?, @Path("courseId") courseId: Int,
                               @Path("contentId") contentId: Int, @Query("page") page: Int): Observable<LeaderboardResponse>
    // ---- student and parent ----
    /** The parent home's tabs for one of the parent's children. */
    @GET("home/tabs")
    fun fetchChildBottomTabs(@Header("Authorization") token: String?, @Query("studentId") studentId: Int): Observable<BottomTabsResponse>

    /** The student's batches and the free videos whose names hold the query. */
    @GET("student/search")
    fun searchStudentContent(@Header("Authorization") token: String?, @Query("query") query: String): Observable<co.valmera.app.data.model.search.StudentSearchResponse>
    // ---- chat contacts ----
    /** The people the signed-in user can start a conversation with. */
    @GET("chat/contacts")
    fun fetchChatContacts(@Header("Authorization") token: String?): Observable<DataResponse<ArrayList<co.valmera.app.data.model.chat.ChatContact>>>
    // ---- chat window ----
    @POST("chat/conversations")
    fun startConversation(@Header("Authorization") token: String?, @Body body: JsonObject, @Query("orgId") orgId: Int?,
                          @Query("userId") userId: Int): Observable<co.valmera.app.data.model.chat.CreateConversationResponse>

    /**
     * Parses into the same CreateConversationResponse type as startConversation. orgId is dropped
     * when null, while participantId and userId are always sent.
     */
    @GET("chat/conversation-check")
    fun checkExistingConversation(@Header("Authorization") token: String?, @Query("participantId") participantId: Int,
                                  @Query("orgId") orgId: Int?, @Query("userId") userId: Int): Observable<co.valmera.app.data.model.chat.CreateConversationResponse>

    /**
     * Paged by limit and offset. search and orgId are dropped when null, and a null conversationId
     * is refused as a path value.
     */
    @GET("chat/conversations/{id}/participants")
    fun getConversationParticipants(@Header("Authorization") token: String?, @Path("id") conversationId: String?, @Query("search") search: String?,
                                    @Query("limit") limit: Int, @Query("offset") offset: Int, @Query("orgId") orgId: Int?,
                                    @Query("userId") userId: Int): Observable<co.valmera.app.data.model.chatV2.ConversationParticipantsModel>

    /** The newest page of messages, or the page older than lastMessageId; oldest first. */
    @GET("chat/conversations/{id}/messages")
    fun getConversationMessages(@Header("Authorization") token: String?, @Path("id") conversationId: String?, @Query("lastMessageId") lastMessageId: String?,
                                @Query("orgId") orgId: Int?, @Query("userId") userId: Int): Observable<co.valmera.app.data.model.chatV2.ConversationMessagesResponse>

    /** The messages from a replied-to message up to its reply, oldest first. */
    @GET("chat/conversations/{id}/messages/between")
    fun getParentConversationMessages(@Header("Authorization") token: String?, @Path("id") conversationId: String?, @Query("parentMessageId") parentMessageId: String?,
                                      @Query("childMessageId") childMessageId: String?, @Query("orgId") orgId: Int?,
                                      @Query("userId") userId: Int): Observable<co.valmera.app.data.model.chatV2.ConversationMessagesResponse>

    /**
     * Reads one conversation into ConversationModelV2, the type fetchConversations uses for its
     * pages.
     */
    @GET("chat/conversations/{id}")
    fun getConversation(@Header("Authorization") token: String?, @Path("id") conversationId: String?, @Query("orgId") orgId: Int?,
                        @Query("userId") userId: Int): Observable<co.valmera.app.data.model.chatV2.ConversationModelV2>

    /**
     * A PUT to the collection path, so the conversation to change must be named inside the body.
     */
    @PUT("chat/conversations")
    fun updateConversation(@Header("Authorization") token: String?, @Body body: JsonObject, @Query("orgId") orgId: Int?,
                           @Query("userId") userId: Int): Observable<BaseResponseModel>

    /**
     * Like updateConversation, names the conversation in the body, not the path.
     */
    @PUT("chat/conversations/permissions")
    fun updateConversationPermission(@Header("Authorization") token: String?, @Body body: JsonObject, @Query("orgId") orgId: Int?,
                                     @Query("userId") userId: Int): Observable<BaseResponseModel>

    @POST("chat/conversations/messages/delete")
    fun deleteConversationMessages(@Header("Authorization") token: String?, @Body body: JsonObject, @Query("orgId") orgId: Int?,
                                   @Query("userId") userId: Int): Observable<BaseResponseModel>

    /**
     * Leaving is a POST with the conversation in the body; the answer is only the base response.
     */
    @POST("chat/conversations/leave")
    fun leaveConversation(@Header("Authorization") token: String?, @Body body: JsonObject, @Query("orgId") orgId: Int?,
                          @Query("userId") userId: Int): Observable<BaseResponseModel>

    /**
     * The body is the typed ReportAbusiveChat; getReportConversationMeta reads from the same
     * report path.
     */
    @POST("chat/conversations/report")
    fun reportConversation(@Header("Authorization") token: String?, @Body body: co.valmera.app.data.model.chatV2.ReportAbusiveChat, @Query("orgId") orgId: Int?,
                           @Query("userId") userId: Int): Observable<BaseResponseModel>

    /**
     * Returns the report metadata as a ReportConversationModel; orgId is dropped when null and
     * userId always sent.
     */
    @GET("chat/conversations/report/meta")
    fun getReportConversationMeta(@Header("Authorization") token: String?, @Query("orgId") orgId: Int?,
                                  @Query("userId") userId: Int): Observable<co.valmera.app.data.model.chatV2.ReportConversationModel>
    // ---- chat list ----
    /** The recipient filters: user types, batches (type 1) and courses (type 2), a page at a time. */
    @GET("chat/recipient-filters")
    fun fetchRecipientFilters(@Header("Authorization") token: String?, @Query("type") type: String?,
                              @Query("search") search: String?, @Query("skip") skip: Int): Observable<co.valmera.app.data.model.chatV2.filters.FiltersData>

    /** A page of the users a message can go to, narrowed by search and filter ids (comma-separated). */
    @GET("chat/recipients")
    fun fetchRecipients(@Header("Authorization") token: String?, @Query("conversationId") conversationId: String?,
                        @Query("search") search: String?, @Query("batchIds") batchIds: String, @Query("courseIds") courseIds: String,
                        @Query("appDownloadIds") appDownloadIds: String, @Query("userTypes") userTypes: String,
                        @Query("skip") skip: Int, @Query("limit") limit: Int): Observable<co.valmera.app.data.model.chatV2.RecipientsResponse>

    /**
     * Adds the participants listed in the body to the conversation in the path and answers raw
     * JSON.
     */
    @POST("chat/conversations/{id}/participants")
    fun addConversationParticipants(@Header("Authorization") token: String?, @Path("id") conversationId: String?,
                                    @Body body: JsonObject): Observable<JsonObject>

    /**
     * Creates a group from the body and answers raw JSON, from which the caller must read the
     * result itself.
     */
    @POST("chat/groups")
    fun createGroupConversation(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<JsonObject>

    /** The user's conversations (category all, groups or tutors) a page at a time, newest first; one with conversationId. */
    @GET("chat/conversations")
    fun fetchConversations(@Header("Authorization") token: String?, @Query("category") category: String, @Query("type") type: Int,
                           @Query("search") search: String?, @Query("conversationId") conversationId: String?,
                           @Query("tutorId") tutorId: String?, @Query("skip") skip: Int,
                           @Query("limit") limit: Int): Observable<co.valmera.app.data.model.chatV2.ConversationModelV2>

    /** The tutors whose chats a caretaker can read. */
    @GET("chat/tutors")
    fun fetchChatTutors(@Header("Authorization") token: String?): Observable<DataResponse<ArrayList<co.valmera.app.data.model.chatV2.TutorListItemModel>>>
    // ---- tutor tools 2 ----
    /** A page of the app's sign-ups: type 1 only the new ones; a search is sent unpaged. */
    @GET("signups")
    fun getSignUps(@Header("Authorization") token: String?, @Query("type") type: Int?, @Query("limit") limit: Int?,
                   @Query("skip") skip: Int?, @Query("q") query: String?, @Query("signUpType") signUpType: Int):
            Observable<co.valmera.app.data.model.signups.SignUpsModel>

    /** The tutor's batches the given permission lets them manage, of one batch type. */
    @GET("tutor/batch-list")
    fun getBatchesList(@Header("Authorization") token: String?, @Query("permission") permission: String,
                       @Query("type") type: Int): Observable<BatchBaseListModel>

    /** Adds sign-ups to batches: {newStudents, isAllSelected, selected[], unSelected[], batchIds[]}. */
    @POST("signups/batches")
    fun addStudentsToBatches(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * Has no query or body: the path id alone names the user whose details come back as an
     * UnmaskedUserModel.
     */
    @GET("users/{id}/unmasked")
    fun getUnmaskedUserDetails(@Header("Authorization") token: String?, @Path("id") userId: Int):
            Observable<co.valmera.app.data.model.signups.UnmaskedUserModel>

    /** Creates an enquiry: {name, mobile, subject, notes}. */
    @POST("enquiries")
    fun addEnquiry(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    /** Changes a user's name and mobile: {name, mobile}. */
    @PUT("users/{id}")
    fun updateUserDetails(@Header("Authorization") token: String?, @Path("id") userId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    // ---- folder detail ----
    @GET("free-resources/folders/{id}")
    fun fetchFolderDetail(@Header("Authorization") token: String?, @Path("id") folderId: Int): Observable<co.valmera.app.data.model.freeresources.FolderDetailModel>

    /**
     * Adds the attachment described in the body to the folder; removeFolderAttachment takes an
     * attachment off by its id.
     */
    @POST("free-resources/folders/{id}/attachments")
    fun addFolderAttachment(@Header("Authorization") token: String?, @Path("id") folderId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * Both ids are Int path segments, e.g. folders/4/attachments/9.
     */
    @DELETE("free-resources/folders/{id}/attachments/{attachmentId}")
    fun removeFolderAttachment(@Header("Authorization") token: String?, @Path("id") folderId: Int,
                               @Path("attachmentId") attachmentId: Int): Observable<BaseResponseModel>

    /**
     * Deletes the folder by id, with no body.
     */
    @DELETE("free-resources/folders/{id}")
    fun deleteFolder(@Header("Authorization") token: String?, @Path("id") folderId: Int): Observable<BaseResponseModel>

    // ---- online batch ----
    @GET("addresses")
    fun fetchAddresses(@Header("Authorization") token: String?):
            Observable<DataResponse<ArrayList<co.valmera.app.ui.common.videostore.batchdetail.overview.ShipmentAddressModel>>>

    /**
     * The body is the typed AddShipmentAddressModel, and the answer is an AddressResponseModel,
     * the type updateAddress also returns.
     */
    @POST("addresses")
    fun addAddress(@Header("Authorization") token: String?,
                   @Body body: co.valmera.app.ui.common.videostore.batchdetail.overview.AddShipmentAddressModel):
            Observable<co.valmera.app.data.model.videostore.overview.AddressResponseModel>

    /**
     * Sends the same body model as addAddress, as a PUT to the address id.
     */
    @PUT("addresses/{id}")
    fun updateAddress(@Header("Authorization") token: String?, @Path("id") addressId: Int,
                      @Body body: co.valmera.app.ui.common.videostore.batchdetail.overview.AddShipmentAddressModel):
            Observable<co.valmera.app.data.model.videostore.overview.AddressResponseModel>

    /**
     * Deletes the address by id and answers only the base response.
     */
    @DELETE("addresses/{id}")
    fun deleteAddress(@Header("Authorization") token: String?, @Path("id") addressId: Int): Observable<BaseResponseModel>

    /**
     * page is always sent and search dropped when null. The DataResponse wraps an
     * AllFacultiesModel with the faculties, the rights text and the recommended tutors.
     */
    @GET("courses/{id}/faculties")
    fun fetchCourseFaculties(@Header("Authorization") token: String?, @Path("id") courseId: Int, @Query("page") page: Int,
                             @Query("search") search: String?):
            Observable<DataResponse<co.valmera.app.data.model.videostore.overview.faculty.AllFacultiesModel>>

    /** Adds faculties to a course: {contacts: [{name, mobile, email}]}. */
    @POST("courses/{id}/faculties")
    fun addCourseFaculties(@Header("Authorization") token: String?, @Path("id") courseId: Int, @Body body: JsonObject):
            Observable<co.valmera.app.data.model.videostore.overview.faculty.FacultyAddedResponseModel>

    /** Changes faculties' status on a course: {faculties: [{id, status}]}; status 0 removes. */
    @PUT("courses/{id}/faculties")
    fun updateCourseFaculties(@Header("Authorization") token: String?, @Path("id") courseId: Int, @Body body: JsonObject):
            Observable<BaseResponseModel>

    /**
     * The DataResponse holds an OnlineBatchModel, whose resellPermissions are
     * ResellPermissionModel rows.
     */
    @GET("courses/{id}/batch-detail")
    fun fetchOnlineBatch(@Header("Authorization") token: String?, @Path("id") courseId: Int):
            Observable<DataResponse<co.valmera.app.data.model.videostore.overview.OnlineBatchModel>>

    /** Places an order for a course's batch: {batchId, amount, couponCode, couponId, installmentId, resellIds}. */
    @POST("courses/{id}/orders")
    fun placeCourseOrder(@Header("Authorization") token: String?, @Path("id") courseId: Int, @Body body: JsonObject):
            Observable<JsonObject>

    /** Verifies the payment of an order: {paymentId, amount, signature}. */
    @POST("courses/{id}/orders/{orderId}/verify")
    fun verifyCourseOrder(@Header("Authorization") token: String?, @Path("id") courseId: Int, @Path("orderId") orderId: String,
                          @Body body: JsonObject): Observable<BaseResponseModel>
    // ---- live room ----
    @GET("live-sessions/{id}/survey")
    fun fetchLiveClassSurvey(@Header("Authorization") token: String?, @Path("id") sessionId: Int):
            Observable<co.valmera.app.data.model.liveClasses.LiveClassSurveyModel>

    /** Stores a student's answers to the survey: {surveyId, questions[]}. */
    @POST("live-sessions/{id}/survey")
    fun submitLiveClassSurvey(@Header("Authorization") token: String?, @Path("id") sessionId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /** A live session as it stands: title, times, entity and whether it is live. */
    @GET("live-sessions/{id}")
    fun fetchRoomSession(@Header("Authorization") token: String?, @Path("id") sessionId: Int): Observable<JsonObject>

    /** The same through the live services: {entityType, entityId} name what the session is for. */
    @GET("live-sessions/{id}/v3")
    fun fetchRoomSessionV3(@Header("Authorization") token: String?, @Path("id") sessionId: Int,
                           @Query("entityType") entityType: String?, @Query("entityId") entityId: Int): Observable<JsonObject>

    /** Enters a user into the session: {isTutor, title, entityId, description, name, agoraType, paramList}. */
    @POST("live-sessions/{id}/attend")
    fun attendRoomSession(@Header("Authorization") token: String?, @Path("id") sessionId: Int, @Body body: JsonObject): Observable<JsonObject>

    /** The room's token, stream and settings for the user joining it: {role, paramList}. */
    @POST("live-sessions/{id}/join")
    fun joinRoomSession(@Header("Authorization") token: String?, @Path("id") sessionId: Int, @Body body: JsonObject):
            Observable<co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel>

    /**
     * The v3 join, answering JoinHmsSessionResponseV3 instead of the model joinRoomSession
     * returns.
     */
    @POST("live-sessions/{id}/join-v3")
    fun joinRoomSessionV3(@Header("Authorization") token: String?, @Path("id") sessionId: Int, @Body body: JsonObject):
            Observable<co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3>

    /** The tutor starts the session: {mode, limit, agoraType} or {entityName}. */
    @POST("live-sessions/{id}/start")
    fun startRoomSession(@Header("Authorization") token: String?, @Path("id") sessionId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /** The tutor ends the session: {agoraType, pollCount}. */
    @POST("live-sessions/{id}/end")
    fun endRoomSession(@Header("Authorization") token: String?, @Path("id") sessionId: Int, @Body body: JsonObject): Observable<JsonObject>

    /** A user leaves the session: {entityName}. */
    @POST("live-sessions/{id}/leave")
    fun leaveRoomSession(@Header("Authorization") token: String?, @Path("id") sessionId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /** The room's shared state: hand raise, mic, camera, chat, blocked users, pinned message. */
    @GET("live-sessions/{id}/metadata")
    fun fetchRoomMetaData(@Header("Authorization") token: String?, @Path("id") sessionId: Int): Observable<JsonObject>

    /**
     * Posts to the same path that fetchRoomMetaData reads; the body holds the state to write.
     */
    @POST("live-sessions/{id}/metadata")
    fun updateRoomMetaData(@Header("Authorization") token: String?, @Path("id") sessionId: Int, @Body body: JsonObject): Observable<JsonObject>

    /** The poll still open in the session, if any, with this user's answer. */
    @GET("live-sessions/{id}/polls/active")
    fun fetchActiveRoomPoll(@Header("Authorization") token: String?, @Path("id") sessionId: Int): Observable<JsonObject>

    /** A student answers a poll: {option}. */
    @POST("live-sessions/{id}/polls/{pollId}/answers")
    fun submitRoomPoll(@Header("Authorization") token: String?, @Path("id") sessionId: Int, @Path("pollId") pollId: String,
                       @Body body: JsonObject): Observable<JsonObject>

    /**
     * Returns the session's poll leaderboard as raw JSON for the caller to parse.
     */
    @GET("live-sessions/{id}/polls/leaderboard")
    fun fetchRoomPollLeaderboard(@Header("Authorization") token: String?, @Path("id") sessionId: Int): Observable<JsonObject>

    /** A student raises, withdraws or the tutor answers a hand raise: {state, userId}. */
    @POST("live-sessions/{id}/hand-raises")
    fun sendRoomHandRaise(@Header("Authorization") token: String?, @Path("id") sessionId: Int, @Body body: JsonObject): Observable<JsonObject>

    /**
     * Reads the session's hand raises; sendRoomHandRaise POSTs to the same path.
     */
    @GET("live-sessions/{id}/hand-raises")
    fun fetchRoomHandRaises(@Header("Authorization") token: String?, @Path("id") sessionId: Int): Observable<JsonObject>

    /** How many chat messages the user has not read; a reset marks them read. */
    @GET("live-sessions/{id}/chat-count")
    fun fetchRoomChatCount(@Header("Authorization") token: String?, @Path("id") sessionId: Int): Observable<JsonObject>

    /**
     * Takes no body; posting resets the counter that fetchRoomChatCount reads.
     */
    @POST("live-sessions/{id}/chat-count/reset")
    fun resetRoomChatCount(@Header("Authorization") token: String?, @Path("id") sessionId: Int): Observable<JsonObject>

    /** Whether the session is being recorded; a POST {recording} starts or stops it. */
    @GET("live-sessions/{id}/recording")
    fun fetchRoomRecording(@Header("Authorization") token: String?, @Path("id") sessionId: Int): Observable<JsonObject>

    @POST("live-sessions/{id}/recording")
    fun updateRoomRecording(@Header("Authorization") token: String?, @Path("id") sessionId: Int, @Body body: JsonObject): Observable<JsonObject>

    /** The course the session belongs to. */
    @GET("live-sessions/{id}/course")
    fun fetchRoomCourse(@Header("Authorization") token: String?, @Path("id") sessionId: Int): Observable<JsonObject>
    // ---- assign test ----
    /** Who owns a batch and what its co-owners may manage. */
    @GET("batches/{code}/settings")
    fun fetchBatchSettings(@Header("Authorization") token: String?, @Path("code") batchCode: String?):
            Observable<co.valmera.app.data.model.batch.settings.BatchSettingsModel>

    /** The subjects tests of a batch may be set in. */
    @GET("tests/subjects")
    fun fetchTestSubjects(@Header("Authorization") token: String?, @Query("batchId") batchId: Int?,
                          @Query("courseId") courseId: Int?): Observable<DataResponse<ArrayList<NameId>>>

    /**
     * Takes a subject id from the NameId rows of fetchTestSubjects, and the chapter ids it returns
     * feed fetchTestTopics. A null subjectId omits the query.
     */
    @GET("tests/chapters")
    fun fetchTestChapters(@Header("Authorization") token: String?, @Query("subjectId") subjectId: Int?):
            Observable<DataResponse<ArrayList<NameId>>>

    /**
     * Takes a chapter id from fetchTestChapters and returns Topic rows rather than NameId.
     */
    @GET("tests/topics")
    fun fetchTestTopics(@Header("Authorization") token: String?, @Query("chapterId") chapterId: Int?):
            Observable<DataResponse<ArrayList<co.valmera.app.data.model.tests.Topic>>>

    /** Assigns a test to a batch: the test's fields, with its sections, marks and question paper where it has them. */
    @POST("batches/{code}/tests")
    fun createTest(@Header("Authorization") token: String?, @Path("code") batchCode: String?, @Body body: JsonObject):
            Observable<co.valmera.app.data.model.tests.CreateTestResponse>

    // ---- test stats ----
    /** A student's first and last attempt at a course test. */
    @GET("courses/{courseId}/tests/{batchTestId}/stats")
    fun fetchTestStats(@Header("Authorization") token: String?, @Path("courseId") courseId: Int,
                       @Path("batchTestId") batchTestId: String, @Query("contentId") contentId: Int):
            Observable<DataResponse<co.valmera.app.data.model.tests.student.StudentTestStatsv2>>
    // ---- course store ----
    /** One page of a category's store courses, by search text, category ids and filters. */
    @GET("store/courses")
    fun fetchStoreCourses(@Header("Authorization") token: String?, @Query("q") query: String?,
                          @retrofit2.http.QueryMap filters: Map<String, String>,
                          @Query("offset") offset: Int, @Query("limit") limit: Int): Observable<co.valmera.app.data.model.videostore.course.CourseListModel>

    /** The sub-categories of a store tab's category. */
    @GET("store/categories")
    fun fetchStoreCategories(@Header("Authorization") token: String?, @Query("tabCategoryId") tabCategoryId: Int): Observable<co.valmera.app.data.model.videostore.categories.CategoryResponseModel>

    /** The store's filters: 1 the course list, 2 the recommend list. */
    @GET("store/filters")
    fun fetchStoreFilters(@Header("Authorization") token: String?, @Query("type") type: Int): Observable<genericfilter.GenericFiltersModel>

    /** One page of the values of a filter. */
    @GET("store/filters/{typeId}/values")
    fun fetchStoreFilterValues(@Header("Authorization") token: String?, @Path("typeId") typeId: Int, @Query("q") query: String?,
                               @Query("offset") offset: Int, @Query("limit") limit: Int): Observable<DataResponse<ArrayList<co.valmera.app.data.model.base.NameId>>>

    /**
     * Reads one store course as a CourseDetailModel inside DataResponse, with the id as an Int
     * path segment.
     */
    @GET("store/courses/{id}")
    fun fetchStoreCourse(@Header("Authorization") token: String?, @Path("id") courseId: Int): Observable<DataResponse<co.valmera.app.data.model.videostore.course.CourseDetailModel>>

    /**
     * Sends the payment details in the body and answers only the base response.
     */
    @POST("store/courses/{id}/verify")
    fun verifyStoreCoursePurchase(@Header("Authorization") token: String?, @Path("id") courseId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /** The state the user bills in, if saved. */
    @GET("store/state")
    fun fetchStoreSavedState(@Header("Authorization") token: String?): Observable<DataResponse<co.valmera.app.data.model.videostore.overview.GetOverviewModel.States>>

    /**
     * courseId is a String here where fetchStoreCourse takes an Int; both become the same path
     * text, so "12" and 12 both give store/courses/12/....
     */
    @GET("store/courses/{id}/bundles")
    fun fetchStoreBundleCourses(@Header("Authorization") token: String?, @Path("id") courseId: String): Observable<DataResponse<co.valmera.app.data.model.bundlerecommendation.BaseBundleModel>>

    /** The price rows and amount for the course with the chosen bundle courses ("[1,2]"). */
    @GET("store/courses/{id}/coupons")
    fun fetchStoreCoupons(@Header("Authorization") token: String?, @Path("id") courseId: String, @Query("courseIds") courseIds: String?): Observable<co.valmera.app.data.model.videostore.overview.CourseCouponsModel>

    /**
     * Answers a DataResponse around raw JSON. The order id read from it is the path of
     * verifyStoreOrder, so that call must follow this one.
     */
    @POST("store/orders")
    fun createStoreOrder(@Header("Authorization") token: String?, @Body body: JsonObject): Observable<DataResponse<JsonObject>>

    /**
     * Verifies payment for an order made by createStoreOrder, named by its id in the path.
     */
    @POST("store/orders/{orderId}/verify")
    fun verifyStoreOrder(@Header("Authorization") token: String?, @Path("orderId") orderId: String, @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * Paged by offset and limit and searched by q, with the filters map's entries becoming extra
     * query parameters; the answer is a RecommendUserResponseModel.
     */
    @GET("store/courses/{id}/recommend-users")
    fun fetchRecommendUsers(@Header("Authorization") token: String?, @Path("id") courseId: Int, @Query("q") query: String?,
                            @retrofit2.http.QueryMap filters: Map<String, String>,
                            @Query("offset") offset: Int, @Query("limit") limit: Int): Observable<co.valmera.app.data.model.videostore.recommendCourse.RecommendUserResponseModel>

    /** A store category's sub-categories. */
    @GET("store/categories/{id}/sub-categories")
    fun fetchStoreSubCategories(@Header("Authorization") token: String?, @Path("id") categoryId: Int): Observable<co.valmera.app.data.model.videostore.categories.CategoryResponseModel>

    /**
     * Adds sub-categories from the body and answers the resulting NameId rows in a DataResponse.
     */
    @POST("store/categories/{id}/sub-categories")
    fun addStoreSubCategory(@Header("Authorization") token: String?, @Path("id") categoryId: Int, @Body body: JsonObject): Observable<DataResponse<ArrayList<co.valmera.app.data.model.base.NameId>>>

    /** A course's categories with their sub-categories. */
    @GET("store/courses/{id}/categories")
    fun fetchStoreCourseCategories(@Header("Authorization") token: String?, @Path("id") courseId: Int): Observable<co.valmera.app.data.model.videostore.categories.CategoryResponseModel>

    /**
     * Sends the course's categories in the body; fetchStoreCourseCategories reads them from the
     * same path.
     */
    @PUT("store/courses/{id}/categories")
    fun updateStoreCourseCategories(@Header("Authorization") token: String?, @Path("id") courseId: Int, @Body body: JsonObject): Observable<BaseResponseModel>
    // ---- student batch details, homework and survey ----
    /** The batch's homework with the signed-in student's status: {"data": [{id, title, subtitle}]}. */
    @GET("student/batches/{code}/homework")
    fun fetchStudentHomeworkList(@Header("Authorization") token: String?, @Path("code") batchCode: String?): Observable<JsonObject>

    /**
     * Parses a student's view of one homework into the same AssignmentStudentDetailResponse as the
     * tutor's fetchStudentHomework.
     */
    @GET("student/homework/{id}")
    fun fetchStudentHomeworkDetail(@Header("Authorization") token: String?, @Path("id") homeworkId: Int): Observable<AssignmentStudentDetailResponse>

    /** body: attachments [{url, fileName}]. */
    @POST("student/homework/{id}/submission")
    fun submitHomework(@Header("Authorization") token: String?, @Path("id") homeworkId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /** body: attachments [{url, fileName}] added, deletedIds of the answers removed. */
    @PUT("student/homework/{id}/submission")
    fun resubmitHomework(@Header("Authorization") token: String?, @Path("id") homeworkId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * surveyId is nullable, but Retrofit refuses a null path value; the answer is a
     * SurveyResponse.
     */
    @GET("surveys/{id}")
    fun fetchSurvey(@Header("Authorization") token: String?, @Path("id") surveyId: String?): Observable<co.valmera.app.data.model.kycSurvey.SurveyResponse>

    /** The options a chosen option leads to. */
    @GET("surveys/{id}/options")
    fun fetchSurveyOptions(@Header("Authorization") token: String?, @Path("id") surveyId: String?, @Query("optionId") optionId: String?,
                           @Query("answer") answer: String?): Observable<co.valmera.app.data.model.kycSurvey.SurveyOptionsResponse>

    /** body: answers [{questionId, optionIds, text}]. */
    @POST("surveys/{id}/answers")
    fun submitSurvey(@Header("Authorization") token: String?, @Path("id") surveyId: String?, @Body body: JsonObject): Observable<BaseResponseModel>
    // ---- live classes ----
    @GET("live/settings")
    fun fetchLiveSettings(@Header("Authorization") token: String?, @Query("isAgora") isAgora: Int?, @Query("stackType") stackType: String?):
            Observable<co.valmera.app.data.model.liveClasses.LiveSettingsResponse>

    /** What a new class for the batch or course starts from: title, students, folders, limits. */
    @GET("live/data")
    fun fetchLiveData(@Header("Authorization") token: String?, @Query("entityId") entityId: Int, @Query("type") type: Int,
                      @Query("entityType") entityType: String?, @Query("sessionId") sessionId: Int?):
            Observable<co.valmera.app.data.model.liveClasses.LiveDataResponseModel>

    /**
     * Reads a session by id; fetchLiveSessionForService reads one through the services path with
     * an entity.
     */
    @GET("live/sessions/{id}")
    fun fetchLiveSession(@Header("Authorization") token: String?, @Path("id") sessionId: Int):
            Observable<co.valmera.app.data.model.liveClasses.LiveSessionResponseModel>

    /**
     * Adds entityType and entityId, as fetchRoomSessionV3 does: a null entityType drops that
     * query, while entityId is always sent.
     */
    @GET("live/services/sessions/{id}")
    fun fetchLiveSessionForService(@Header("Authorization") token: String?, @Path("id") sessionId: Int,
                                   @Query("entityType") entityType: String?, @Query("entityId") entityId: Int):
            Observable<co.valmera.app.data.model.liveClasses.LiveSessionV3ResponseModel>

    /** Makes a class: {title, type, entityId, courseIds[], isScheduled, scheduleTime, endTime, ...}. */
    @POST("live/sessions")
    fun createLiveSession(@Header("Authorization") token: String?, @Body body: JsonObject):
            Observable<co.valmera.app.data.model.liveClasses.CreateLiveSessionResponseModel>

    /**
     * Updates a session by id and answers the same CreateLiveSessionResponseModel as
     * createLiveSession.
     */
    @PUT("live/sessions/{id}")
    fun updateLiveSession(@Header("Authorization") token: String?, @Path("id") sessionId: Int, @Body body: JsonObject):
            Observable<co.valmera.app.data.model.liveClasses.CreateLiveSessionResponseModel>

    /**
     * Posts to the services sessions path and answers a CreateData model rather than the
     * createLiveSession type.
     */
    @POST("live/services/sessions")
    fun createSessionForService(@Header("Authorization") token: String?, @Body body: JsonObject):
            Observable<co.valmera.app.data.model.antmedia.createSessionRM.CreateData>

    /**
     * Deletes a session by id, with no body.
     */
    @DELETE("live/sessions/{id}")
    fun deleteLiveSession(@Header("Authorization") token: String?, @Path("id") sessionId: Int): Observable<BaseResponseModel>

    /** Ends the tutor's class that is still live, so a new one can start. */
    @POST("live/sessions/force-end")
    fun forceEndLiveSession(@Header("Authorization") token: String?): Observable<BaseResponseModel>

    /** The courses' sessions that overlap {startTime, endTime, courseIds[], sessionId}. */
    @POST("live/sessions/conflicts")
    fun checkSessionConflicts(@Header("Authorization") token: String?, @Body body: JsonObject):
            Observable<co.valmera.app.data.model.liveClasses.SessionInfoResponse>

    /**
     * Posts the request body and reads the suggested slots into a SlotSuggestionResponse.
     */
    @POST("live/slot-suggestions")
    fun fetchSlotSuggestions(@Header("Authorization") token: String?, @Body body: JsonObject):
            Observable<co.valmera.app.data.model.liveClasses.SlotSuggestionResponse>

    /**
     * courseIds is a non-null String, so it is always sent, even when empty; page is always sent
     * too.
     */
    @GET("live/assignees")
    fun fetchAssignees(@Header("Authorization") token: String?, @Query("courseIds") courseIds: String, @Query("page") page: Int):
            Observable<co.valmera.app.data.model.liveClasses.AssigneeListResponse>

    /**
     * selectedIds and page are always sent, while q is dropped when null.
     */
    @GET("live/courses")
    fun fetchLiveCourses(@Header("Authorization") token: String?, @Query("selectedIds") selectedIds: String,
                         @Query("q") query: String?, @Query("page") page: Int):
            Observable<co.valmera.app.data.model.liveClasses.courseList.CourseListResponse>

    /**
     * courseIds, parentFolderId and page are always sent, while q is dropped when null.
     */
    @GET("live/folders")
    fun fetchGlobalFolders(@Header("Authorization") token: String?, @Query("courseIds") courseIds: String,
                           @Query("parentFolderId") parentFolderId: Int, @Query("q") query: String?, @Query("page") page: Int):
            Observable<co.valmera.app.data.model.liveClasses.FolderListResponse>
}
