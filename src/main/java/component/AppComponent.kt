/*
 * Declares what the object graph offers: four shared services through accessors, and one inject
 * method per screen, fragment or service, which fills that object's fields. DaggerAppComponent
 * implements it, serving the accessors from one set of instances and building most screens'
 * presenters afresh on each inject call. A class calls the overload typed to itself; the two
 * fee-settings screens have named methods instead. A new screen needs a method here and its body
 * there, since the implementing class must override every one.
 */
package component

import co.valmera.app.ui.common.chatV2.createBroadcast.CreateBroadcastActivity
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import co.valmera.app.ui.common.notifications.recieve.NotificationListFragment
import co.valmera.app.ui.common.notifications.details.NotificationDetailActivity
import co.valmera.app.ui.common.notifications.landing.LandingActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.NotificationRecipientsActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.notificationRecipientsDetails.RecipientDetailsActivity
import co.valmera.app.ui.common.jwplayer.updatesubscriberservice.SubscriberUpdateService
import co.valmera.app.ui.common.customgrading.CustomGradingActivity
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.common.freeresources.freetest.addtests.ImportTestTimelineActivity
import co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity
import co.valmera.app.ui.tutor.createtest.assignTest.AssignTestToStudentsActivity
import co.valmera.app.ui.tutor.enquiry.details.EnquiryDetailsActivity
import co.valmera.app.ui.tutor.enquiry.edit.EditEnquiryActivity
import co.valmera.app.ui.common.counselling.CounsellingActivity
import co.valmera.app.ValmeraBuildInfo
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import co.valmera.app.ui.common.loginV2.OtpVerificationFragment
import co.valmera.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerActivity
import co.valmera.app.ui.tutor.batchdetails.homework.detail.HomeworkDetailActivity
import co.valmera.app.ui.tutor.batchdetails.homework.studenthw.StudentHwActivity
import co.valmera.app.ui.tutor.batchTimings.BatchClassesFragment
import co.valmera.app.ui.tutor.createclass.UpdateClassActivity
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity
import co.valmera.app.ui.tutor.batchdetails.students.BatchStudentsFragment
import co.valmera.app.ui.common.creditmanagement.CreditManagementActivity
import co.valmera.app.ui.common.creditmanagement.info.CreditInfoActivity
import co.valmera.app.ui.tutor.home.timetable.create.CreateEventActivity
import co.valmera.app.ui.tutor.home.batcheslist.allbatches.AllBatchesActivity
import data.DataManager
import i8.EnvironmentManager
import mvp.ViewModelFactory
import schedulers.SchedulerProvider
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity
import co.valmera.app.ui.tutor.wallet.WalletActivity
import co.valmera.app.ui.tutor.feemanagement.ezcredit.schemes.EzCreditSchemesActivity
import co.valmera.app.ui.tutor.feemanagement.PaymentsActivity
import co.valmera.app.ui.tutor.feemanagement.feerecord.studentlist.StudentListActivity
import co.valmera.app.ui.tutor.feemanagement.settings.structures.StructuresSettingsActivity
import co.valmera.app.ui.tutor.feemanagement.settings.taxdetails.TaxDetailsActivity

/**
 * The app's object graph, written by hand: the application holds one, and each screen builds its
 * own from it with an ActivityModule.
 */
interface AppComponent {
    /**
     * The same instance on every call; a component built from this one with applicationComponent
     * copies it.
     */
    fun dataManager(): DataManager
    /**
     * Supplies the io and ui schedulers that screens subscribe and observe on.
     */
    fun schedulerProvider(): SchedulerProvider
    /**
     * The one EnvironmentManager, which the data manager is also built with.
     */
    fun environmentManager(): EnvironmentManager
    /**
     * Built over the data manager, scheduler provider and environment manager of the component
     * that created it.
     */
    fun viewModelFactory(): ViewModelFactory

    /**
     * Sets dataManager, schedulerProvider and vmFactory; many other inject bodies call this first
     * or consist only of it.
     */
    fun inject(activity: BaseActivity)
    /**
     * Sets only the environment manager.
     */
    fun inject(activity: ValmeraBuildInfo)
    /**
     * The login sheet and sign-up screen get only the BaseActivity fields.
     */
    fun inject(activity: LoginBottomSheetActivity)
    fun inject(activity: co.valmera.app.ui.common.signup.SignUpActivityV2)
    /**
     * Sets nothing.
     */
    fun inject(fragment: OtpVerificationFragment)

    // ---- live room ----
    fun inject(activity: co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity)
    /**
     * Both live-room screens run the BaseActivity injection first; then the preview gets the data
     * manager, and the session screen a repository, disposables and factory.
     */
    fun inject(activity: co.valmera.app.ui.antmedia.ui.session.activities.SessionPreviewActivity)

    // ---- secure video player ----
    fun inject(activity: YTPlayerActivity)

    // ---- homework review ----
    fun inject(activity: HomeworkDetailActivity)
    /**
     * Also given the data manager directly, besides its presenter.
     */
    fun inject(activity: StudentHwActivity)

    // ---- batch class schedule ----
    fun inject(fragment: BatchClassesFragment)
    /**
     * Each presenter from these methods gets its own new CompositeDisposable.
     */
    fun inject(activity: UpdateClassActivity)

    // ---- batch announcements: preview ----
    fun inject(activity: AnnouncementPreviewActivity)

    // ---- batch details ----
    fun inject(fragment: BatchStudentsFragment)

    // ---- recharge ----
    fun inject(activity: SmsRechargeActivity)

    // ---- coins ----
    fun inject(activity: CreditManagementActivity)
    fun inject(activity: CreditInfoActivity)

    // ---- create / edit event ----
    fun inject(activity: CreateEventActivity)

    // ---- all / archived batches ----
    fun inject(activity: AllBatchesActivity)

    // ---- custom grading ----
    fun inject(activity: CustomGradingActivity)

    // ---- wallet ----
    fun inject(activity: WalletActivity)

    // ---- counselling videos ----
    fun inject(activity: CounsellingActivity)

    // ---- free resources ----
    fun inject(activity: FreeResourcesActivity)
    /**
     * These two and FreeResourcesActivity are injected with nothing.
     */
    fun inject(activity: NewFolderActivity)
    fun inject(activity: ImportTestTimelineActivity)

    // ---- tutor tools ----
    fun inject(activity: AssignTestToStudentsActivity)
    fun inject(activity: EnquiryDetailsActivity)
    /**
     * The details and edit screens get different presenter classes, built anew per call.
     */
    fun inject(activity: EditEnquiryActivity)

    // ---- coupons ----
    fun inject(activity: co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType)
    /**
     * Every coupon screen gets its own presenter class; the discount-type screen also gets a new
     * date picker fragment.
     */
    fun inject(activity: co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon)
    fun inject(activity: co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails)
    fun inject(activity: co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection)
    fun inject(activity: co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails)
    fun inject(activity: co.valmera.app.ui.tutor.couponManagement.couponStudentDetails.CouponStudentDetails)
    fun inject(activity: co.valmera.app.ui.tutor.couponManagement.couponShare.CouponShare)
    /**
     * Each call makes a fresh presenter, so injecting a screen twice replaces its presenter.
     */
    fun inject(activity: co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing)

    // ---- profiles ----
    fun inject(activity: co.valmera.app.ui.common.userprofile.editparent.AddEditParentActivity)
    /**
     * Gets the same presenter class as PaymentsActivity, as a separate instance.
     */
    fun inject(activity: co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting.PaymentsListingActivity)
    fun inject(activity: co.valmera.app.ui.common.edituserprofile.EditUserProfile)

    // ---- user profile ----
    fun inject(activity: co.valmera.app.ui.common.userprofile.UserProfileActivity)
    // ---- fee management ----
    fun inject(activity: StudentListActivity)
    /**
     * Named methods, so these two screens call them by name rather than through an inject
     * overload.
     */
    fun injectStructuresSettingsActivity(activity: StructuresSettingsActivity)
    fun injectTaxDetailsActivity(activity: TaxDetailsActivity)
    /**
     * Gets no presenter: the data manager, scheduler provider and a new CompositeDisposable are
     * set on the screen itself.
     */
    fun inject(activity: EzCreditSchemesActivity)
    fun inject(activity: PaymentsActivity)
    // ---- broadcasts, categories, feedback and notifications ----
    fun inject(activity: CreateBroadcastActivity)
    /**
     * The broadcast and category screens each get a new presenter of their own class.
     */
    fun inject(activity: CategoryActivity)
    /**
     * Gets a plain base presenter with no screen-specific class.
     */
    fun inject(activity: NotificationPanelActivity)
    /**
     * The list fragment gets a NotificationPresenter, distinct from the panel's plain one.
     */
    fun inject(fragment: NotificationListFragment)
    fun inject(activity: NotificationDetailActivity)
    fun inject(activity: LandingActivity)
    /**
     * Recipient list and recipient details get different presenter classes.
     */
    fun inject(activity: NotificationRecipientsActivity)
    fun inject(activity: RecipientDetailsActivity)
    // ---- offline downloads, players, content sync ----
    fun inject(service: SubscriberUpdateService)
    // ---- leaderboard ----
    fun inject(fragment: co.valmera.app.ui.common.leaderboard.LeaderboardFragment)
    // ---- student and parent ----
    fun inject(activity: co.valmera.app.ui.parent.home.ParentHomeActivity)
    /**
     * The student home gets a search presenter; the parent home gets nothing.
     */
    fun inject(activity: co.valmera.app.ui.student.home.StudentHomeActivity)
    // ---- tutor tools 2 ----
    fun inject(activity: co.valmera.app.ui.tutor.deleteuser.DeleteUserActivity)
    // ---- offline downloads ----
    fun inject(activity: co.valmera.app.ui.common.offline.download.OfflineDownloadActivity)
    /**
     * Both download screens get a DownloadPresenter, one new instance each.
     */
    fun inject(activity: co.valmera.app.ui.common.offline.download.OfflineDownloadFilesActivity)
    // ---- chat contacts ----
    fun inject(activity: co.valmera.app.ui.common.chat.contacts.ChatContactsActivity)
    // ---- chat window ----
    fun inject(activity: co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity)
    // ---- chat list ----
    fun inject(activity: co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity)
    /**
     * Injected through its members injector with a provider that builds a
     * SelectRecipientPresenter.
     */
    fun inject(activity: co.valmera.app.ui.common.chat.chatwindow.ShowAllFiltersActivity)
    /**
     * Goes through ChatsListFragment_MembersInjector, whose provider builds a new BasePresenter on
     * each injection.
     */
    fun inject(fragment: co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment)
    // ---- folder detail ----
    fun inject(activity: co.valmera.app.ui.common.freeresources.studymaterial.folderdetail.FolderDetailActivity)

    // ---- online batch ----
    fun inject(activity: co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity)
    /**
     * Both get only the BaseActivity fields.
     */
    fun inject(activity: co.valmera.app.ui.common.videostore.batchdetail.faculties.StoreFacultiesActivity)
    fun inject(activity: co.valmera.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity)
    // ---- assign test ----
    fun inject(activity: co.valmera.app.ui.tutor.createtest.CreateTestActivity)
    // ---- test stats ----
    fun inject(activity: co.valmera.app.ui.common.videostore.teststats.StoreTestStatsActivity)
    // ---- course store ----
    fun inject(activity: co.valmera.app.ui.common.videostore.courseListing.CourseListingActivity)
    /**
     * Each course-store screen gets its own presenter class.
     */
    fun inject(activity: co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity)
    fun inject(activity: co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity)
    fun inject(activity: co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt.RecommendReceiptActivity)
    fun inject(activity: co.valmera.app.ui.common.videostore.genericfilters.allfilters.AllFiltersActivity)
    fun inject(activity: co.valmera.app.ui.common.videostore.editCourse.subcategorySelection.MultiItemSelectActivity)
    // ---- student batch details, homework and survey ----
    fun inject(activity: co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity)
    /**
     * Homework details gets a presenter, as does batch details above; the KYC screen below gets
     * nothing.
     */
    fun inject(activity: co.valmera.app.ui.student.batchdetails.homework.StudentHomeworkDetailActivity)
    fun inject(activity: co.valmera.app.ui.student.onboardingKyc.StudentKycActivity)
    // ---- live classes ----
    fun inject(activity: co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity)
    /**
     * This and the two folder entries below set nothing; the live-classes screen above gets a
     * presenter.
     */
    fun inject(activity: co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveActivity)
    fun inject(activity: co.valmera.app.ui.common.liveClasses.GlobalFolderActivity)
    fun inject(fragment: co.valmera.app.ui.common.liveClasses.GlobalFolderStructureFragment)
}
