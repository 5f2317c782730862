/*
 * Implements the object graph by hand. Builder.build either creates the app-wide data manager,
 * scheduler provider, environment manager and view model factory from an Application, or copies
 * the four out of an existing component. Either way, every screen's component shares the
 * application's instances. Each inject method then sets fields directly on the object passed in.
 * Most build a new presenter over the shared data manager and scheduler provider with a fresh
 * CompositeDisposable; several only run the BaseActivity injection, a few set nothing, and three
 * go through members injectors with a provider.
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
import broadcast.CreateBroadcastPresenter
import co.valmera.app.ui.common.chatV2.options.CategoryPresenterImpl
import hb.NotificationPresenter
import notificationdetail.NotificationDetailPresenter
import wa.SubscriberUpdatePresenter
import co.valmera.app.ui.common.jwplayer.updatesubscriberservice.SubscriberUpdateService
import co.valmera.app.ui.common.customgrading.CustomGradingActivity
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.common.freeresources.freetest.addtests.ImportTestTimelineActivity
import co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity
import y9.GradingPresenter
import co.valmera.app.ui.common.counselling.CounsellingActivity
import v9.CounsellingPresenter
import co.valmera.app.ui.tutor.createtest.assignTest.AssignTestToStudentsActivity
import assignstudents.AssignTestPresenter
import co.valmera.app.ui.tutor.enquiry.details.EnquiryDetailsActivity
import co.valmera.app.ui.tutor.enquiry.edit.EditEnquiryActivity
import lh.EnquiryDetailsPresenter
import enquiries.EnquiryPresenter
import android.app.Application
import co.valmera.app.ValmeraBuildInfo
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import co.valmera.app.ui.common.loginV2.OtpVerificationFragment
import co.valmera.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerActivity
import co.valmera.app.ui.tutor.batchdetails.homework.detail.HomeworkDetailActivity
import co.valmera.app.ui.tutor.batchdetails.homework.studenthw.StudentHwActivity
import homeworkdetail.MvpPresenter
import io.reactivex.disposables.CompositeDisposable
import mf.StudentHwPresenter
import co.valmera.app.ui.tutor.batchTimings.BatchClassesFragment
import co.valmera.app.ui.tutor.createclass.UpdateClassActivity
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity
import announcementpreview.AnnouncementPreviewPresenter
import co.valmera.app.ui.tutor.batchdetails.students.BatchStudentsFragment
import co.valmera.app.ui.common.creditmanagement.CreditManagementActivity
import co.valmera.app.ui.common.creditmanagement.info.CreditInfoActivity
import w9.CreditManagementPresenter
import x9.Presenter
import co.valmera.app.ui.tutor.home.timetable.create.CreateEventActivity
import events.EventPresenter
import co.valmera.app.ui.tutor.home.batcheslist.allbatches.AllBatchesActivity
import batches.BatchesPresenter
import data.DataManager
import i8.EnvironmentManager
import module.ActivityModule
import mvp.ViewModelFactory
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.ui.tutor.wallet.WalletActivity
import wallet.PaymentViewModel
import schedulers.SchedulerProvider
import ze.BatchClassesPresenter
import zg.ClassUpdatePresenter
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity
import recharge.SmsRechargePresenter
import co.valmera.app.ui.tutor.feemanagement.ezcredit.schemes.EzCreditSchemesActivity
import co.valmera.app.ui.tutor.feemanagement.PaymentsActivity
import payments.PaymentsPresenter
import co.valmera.app.ui.tutor.feemanagement.feerecord.studentlist.StudentListActivity
import co.valmera.app.ui.tutor.feemanagement.settings.structures.StructuresSettingsActivity
import co.valmera.app.ui.tutor.feemanagement.settings.taxdetails.TaxDetailsActivity
import fi.TaxDetailsPresenter

/**
 * Hand-written component: application() makes the app-wide singletons once; applicationComponent()
 * lets an activity's component share them.
 */
class DaggerAppComponent private constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val environmentManager: EnvironmentManager,
    private val viewModelFactory: ViewModelFactory,
    val activityModule: ActivityModule?
) : AppComponent {

    /**
     * Accessors hand out the constructor's instances unchanged; Builder.build reads them from a
     * parent to make a component that shares them.
     */
    override fun dataManager() = dataManager
    override fun schedulerProvider() = schedulerProvider
    override fun environmentManager() = environmentManager
    /**
     * The factory was built over the same three services the other accessors return, when the
     * first component was made.
     */
    override fun viewModelFactory() = viewModelFactory

    /**
     * Screens whose own overloads cast to BaseActivity end up here; without the cast an overload
     * such as the login sheet's would resolve to itself and recurse.
     */
    override fun inject(activity: BaseActivity) {
        activity.dataManager = dataManager
        activity.schedulerProvider = schedulerProvider
        activity.vmFactory = viewModelFactory
    }

    override fun inject(activity: ValmeraBuildInfo) {
        // This screen gets the environment manager and nothing from BaseActivity.
        activity.environment = environmentManager
    }

    /** The login sheet and its OTP page take what every screen gets. */
    override fun inject(activity: LoginBottomSheetActivity) = inject(activity as BaseActivity)
    override fun inject(activity: co.valmera.app.ui.common.signup.SignUpActivityV2) = inject(activity as BaseActivity)

    override fun inject(fragment: OtpVerificationFragment) {
        // the page takes its view model factory from its screen
    }

    // ---- live room ----
    override fun inject(activity: co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity) {
        // The cast makes this call the BaseActivity overload rather than this one; the
        // session-specific fields follow.
        inject(activity as BaseActivity)
        // The session screen takes the data manager as its session repository.
        activity.sessionRepository = dataManager
        activity.schedulerProvider = schedulerProvider
        // A new CompositeDisposable per injection, owned by this screen alone.
        activity.compositeDisposable = CompositeDisposable()
        // The same shared factory the BaseActivity injection also put in vmFactory.
        activity.viewModelFactory = viewModelFactory
    }

    override fun inject(activity: co.valmera.app.ui.antmedia.ui.session.activities.SessionPreviewActivity) {
        // The preview first gets the BaseActivity fields, then its dataManager is assigned after
        // them.
        inject(activity as BaseActivity)
        activity.dataManager = dataManager
    }

    // ---- secure video player ----
    override fun inject(activity: YTPlayerActivity) = inject(activity as BaseActivity)

    // ---- homework review ----
    override fun inject(activity: HomeworkDetailActivity) {
        // Every presenter below gets a new CompositeDisposable, so disposing one screen's
        // subscriptions leaves the others running; the data manager and scheduler provider are the
        // shared ones.
        activity.presenter = MvpPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: StudentHwActivity) {
        // The screen also gets the data manager itself, beside its presenter.
        activity.dataManager = dataManager
        // Built on the same shared data manager the screen receives above.
        activity.presenter = StudentHwPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- batch class schedule ----
    override fun inject(fragment: BatchClassesFragment) {
        // A fragment is filled the same way as an activity.
        fragment.presenter = BatchClassesPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: UpdateClassActivity) {
        // Presenters are made on every call and nothing here caches them, so a second inject
        // replaces the first presenter.
        activity.presenter = ClassUpdatePresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- batch announcements: preview ----
    override fun inject(activity: AnnouncementPreviewActivity) {
        activity.presenter = AnnouncementPreviewPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- batch details ----
    override fun inject(fragment: BatchStudentsFragment) {
        // the students tab has no injected fields: its lists build their presenters
    }

    // ---- recharge ----
    override fun inject(activity: SmsRechargeActivity) {
        activity.presenter = SmsRechargePresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- coins ----
    override fun inject(activity: CreditManagementActivity) {
        // The credit management screen and its info screen get different presenter classes, each
        // new per call.
        activity.presenter = CreditManagementPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: CreditInfoActivity) {
        activity.presenter = Presenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- create / edit event ----
    override fun inject(activity: CreateEventActivity) {
        activity.presenter = EventPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- all / archived batches ----
    override fun inject(activity: AllBatchesActivity) {
        activity.presenter = BatchesPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- custom grading ----
    override fun inject(activity: CustomGradingActivity) {
        activity.presenter = GradingPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- wallet ----
    override fun inject(activity: WalletActivity) {
        // Reads activity.vmFactory, which the BaseActivity injection sets; this method does not
        // run that, so it must have run already. The view model is scoped to the activity, so
        // later lookups through a ViewModelProvider on the same activity return this instance.
        activity.viewModel = ViewModelProvider(activity, activity.vmFactory)[PaymentViewModel::class.java]
    }

    // ---- counselling videos ----
    override fun inject(activity: CounsellingActivity) {
        activity.presenter = CounsellingPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- free resources ----
    /** The hub builds its view model from the factory itself; it has nothing injected. */
    override fun inject(activity: FreeResourcesActivity) {}

    /** The screen builds its view model from the factory itself; it has nothing injected. */
    override fun inject(activity: NewFolderActivity) {}

    /** The screen builds its view model from the factory itself; it has nothing injected. */
    override fun inject(activity: ImportTestTimelineActivity) {}

    // ---- tutor tools ----
    override fun inject(activity: AssignTestToStudentsActivity) {
        // Each tutor-tool screen gets its own presenter class over the shared data manager.
        activity.presenter = AssignTestPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: EnquiryDetailsActivity) {
        activity.presenter = EnquiryDetailsPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: EditEnquiryActivity) {
        // Enquiry details and enquiry editing use different presenter classes.
        activity.presenter = EnquiryPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- coupons ----
    override fun inject(activity: co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType) {
        activity.presenter = couponcreate.CouponCreatePresenter(dataManager, schedulerProvider, CompositeDisposable())
        // A new date picker fragment per injection, alongside the presenter.
        activity.datePickerDialogFragment = mc.DatePickerFragment()
    }

    override fun inject(activity: co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon) {
        // Each coupon screen gets a presenter of its own class; none are shared between screens.
        activity.presenter = tg.CreateCouponPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails) {
        activity.presenter = coursecontract.Presenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection) {
        activity.presenter = qg.CouponStudentSelectionPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails) {
        activity.presenter = coupondetails.MvpPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: co.valmera.app.ui.tutor.couponManagement.couponStudentDetails.CouponStudentDetails) {
        activity.presenter = coupondetails.StudentDetailsPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: co.valmera.app.ui.tutor.couponManagement.couponShare.CouponShare) {
        activity.presenter = couponshare.MvpPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing) {
        activity.presenter = co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- profiles ----
    override fun inject(activity: co.valmera.app.ui.common.userprofile.editparent.AddEditParentActivity) {
        activity.presenter = parentprofile.AddEditParentPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting.PaymentsListingActivity) {
        // Same presenter class as PaymentsActivity below, but its own instance.
        activity.presenter = payments.PaymentsPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: co.valmera.app.ui.common.edituserprofile.EditUserProfile) {
        activity.presenter = editprofile.EditUserProfileMvpPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- fee management ----
    override fun inject(activity: StudentListActivity) {
        // The fee student list gets an MvpPresenter from the studentselection package.
        activity.presenter = studentselection.MvpPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun injectStructuresSettingsActivity(activity: StructuresSettingsActivity) {
        // Reached through injectStructuresSettingsActivity, not an inject overload.
        activity.presenter = ei.MvpPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun injectTaxDetailsActivity(activity: TaxDetailsActivity) {
        // Reached through injectTaxDetailsActivity; the presenter is built like the others.
        activity.presenter = TaxDetailsPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: EzCreditSchemesActivity) {
        // No presenter here: the screen gets the shared data manager and scheduler provider plus
        // its own CompositeDisposable.
        activity.dataManager = dataManager
        activity.compositeDisposable = CompositeDisposable()
        activity.schedulerProvider = schedulerProvider
    }

    override fun inject(activity: PaymentsActivity) {
        // A new PaymentsPresenter, separate from the payments listing's.
        activity.presenter = PaymentsPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- broadcasts, categories, feedback and notifications ----
    override fun inject(activity: CreateBroadcastActivity) {
        activity.presenter = CreateBroadcastPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: CategoryActivity) {
        activity.presenter = CategoryPresenterImpl(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: NotificationPanelActivity) {
        // A plain BasePresenter with nothing specific to this screen.
        activity.presenter = co.valmera.app.ui.base.BasePresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(fragment: NotificationListFragment) {
        // The fragment's presenter is separate from the panel activity's.
        fragment.presenter = NotificationPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: NotificationDetailActivity) {
        activity.presenter = NotificationDetailPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: LandingActivity) {
        activity.presenter = gb.MvpPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: NotificationRecipientsActivity) {
        // Recipient list and recipient details use presenters from different packages.
        activity.presenter = db.RecipientsPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: RecipientDetailsActivity) {
        activity.presenter = recipients.MvpPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- offline downloads, players, content sync ----
    override fun inject(service: SubscriberUpdateService) {
        // The service is injected like a screen and gets its own presenter.
        service.presenter = SubscriberUpdatePresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- leaderboard ----
    override fun inject(fragment: co.valmera.app.ui.common.leaderboard.LeaderboardFragment) {
        fragment.presenter = xa.GradingPayload(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- offline downloads ----
    override fun inject(activity: co.valmera.app.ui.common.offline.download.OfflineDownloadActivity) {
        // The two download screens each get their own DownloadPresenter.
        activity.presenter = mvp.DownloadPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: co.valmera.app.ui.common.offline.download.OfflineDownloadFilesActivity) {
        activity.presenter = mvp.DownloadPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- folder detail ----
    override fun inject(activity: co.valmera.app.ui.common.freeresources.studymaterial.folderdetail.FolderDetailActivity) {
        activity.presenter = mvp.FolderDetailPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    /**
     * Set application for the first component, or applicationComponent for one that shares an
     * existing graph; activityModule is optional in both cases.
     */
    class Builder {
        /**
         * Null until application is called; read only when no parent was set.
         */
        private var application: Application? = null
        /**
         * The component whose instances a new one will share.
         */
        private var parent: AppComponent? = null
        /**
         * Passed through to the built component unchanged; may stay null.
         */
        private var activityModule: ActivityModule? = null

        /**
         * Each setter returns the builder, so calls chain, e.g.
         * builder().applicationComponent(appComponent).activityModule(module).build().
         */
        fun application(application: Application) = apply { this.application = application }
        fun applicationComponent(component: AppComponent) = apply { parent = component }
        fun activityModule(module: ActivityModule) = apply { activityModule = module }

        fun build(): AppComponent {
            // A parent wins over application: e.g. with both set, the parent's four instances are
            // reused and nothing new is created.
            parent?.let {
                // Only activityModule comes from this builder; it is stored on the component.
                return DaggerAppComponent(it.dataManager(), it.schedulerProvider(), it.environmentManager(), it.viewModelFactory(), activityModule)
            }
            // Having neither set is a programming error and throws at build time.
            val app = application ?: throw IllegalStateException("application or applicationComponent is required")
            // The environment comes first because the data manager is built with it.
            val environment = EnvironmentManager(app)
            val schedulers = SchedulerProvider()
            val dataManager = DataManager(app, environment)
            // The factory is handed the three freshly made services as a list.
            return DaggerAppComponent(dataManager, schedulers, environment,
                ViewModelFactory(app, listOf(dataManager, schedulers, environment)), activityModule)
        }
    }

    companion object {
        /**
         * JvmStatic lets Java call DaggerAppComponent.builder() without going through Companion.
         */
        @JvmStatic
        fun builder() = Builder()
    }

    // ---- user profile ----
    override fun inject(activity: co.valmera.app.ui.common.userprofile.UserProfileActivity) {
        activity.presenter = yb.ProfilePresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- student and parent ----
    /** The parent home's view model comes from the view model factory; nothing more is injected. */
    override fun inject(activity: co.valmera.app.ui.parent.home.ParentHomeActivity) {}

    override fun inject(activity: co.valmera.app.ui.student.home.StudentHomeActivity) {
        activity.presenter = co.valmera.app.ui.student.home.StudentSearchPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- tutor tools 2 ----
    override fun inject(activity: co.valmera.app.ui.tutor.deleteuser.DeleteUserActivity) {
        activity.presenter = mvp.Presenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- chat contacts ----
    override fun inject(activity: co.valmera.app.ui.common.chat.contacts.ChatContactsActivity) {
        activity.presenter = o9.ChatContactsPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- chat window ----
    override fun inject(activity: co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity) {
        // The factory gets one lambda per input; the first two return the shared instances, and
        // the third returns a new CompositeDisposable on each call.
        val factory = co.valmera.app.ui.common.chat.chatwindow.ChatWindowPresenter_Factory.create<co.valmera.app.ui.common.chat.chatwindow.ChatWindowView>(
            { dataManager }, { schedulerProvider }, { CompositeDisposable() })
        // The provider defers to factory.get, so the presenter is built when the injector asks for
        // it, not here.
        co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity_MembersInjector(javax.inject.Provider { factory.get() }).injectMembers(activity)
    }

    // ---- chat list ----
    override fun inject(activity: co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity) {
        // SelectRecipientActivity gets this presenter directly; ShowAllFiltersActivity below gets
        // one of the same class through a members injector.
        activity.presenter = co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: co.valmera.app.ui.common.chat.chatwindow.ShowAllFiltersActivity) {
        // The trailing lambda becomes the injector's provider; it runs when injectMembers asks,
        // building the presenter then.
        co.valmera.app.ui.common.chat.chatwindow.ShowAllFiltersActivity_MembersInjector {
            co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientPresenter(dataManager, schedulerProvider, CompositeDisposable())
        }.injectMembers(activity)
    }

    override fun inject(fragment: co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment) {
        // The lambda is converted to the Provider that ChatsListFragment_MembersInjector takes;
        // injectMembers calls it once and assigns the result to the fragment's presenter field.
        co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment_MembersInjector {
            // A plain BasePresenter typed to ChatsListView, new on each injection.
            mvp.BasePresenter<mvp.ChatsListView>(dataManager, schedulerProvider, CompositeDisposable())
        }.injectMembers(fragment)
    }

    // ---- online batch ----
    override fun inject(activity: co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity) {
        activity.presenter = co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: co.valmera.app.ui.common.videostore.batchdetail.faculties.StoreFacultiesActivity) {
        // Only the BaseActivity fields; the cast picks that overload.
        inject(activity as BaseActivity)
    }

    override fun inject(activity: co.valmera.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity) {
        // Like the faculties screen, only the BaseActivity fields.
        inject(activity as BaseActivity)
    }

    // ---- assign test ----
    override fun inject(activity: co.valmera.app.ui.tutor.createtest.CreateTestActivity) {}

    // ---- test stats ----
    override fun inject(activity: co.valmera.app.ui.common.videostore.teststats.StoreTestStatsActivity) {
        activity.presenter = pd.StoreTestStatsPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- course store ----
    override fun inject(activity: co.valmera.app.ui.common.videostore.courseListing.CourseListingActivity) {
        // Each store screen below gets a new presenter of its own class per call.
        activity.presenter = listing.CourseListingPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity) {
        activity.presenter = coursedetail.Presenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity) {
        activity.presenter = bundlecourse.BundleCoursePresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt.RecommendReceiptActivity) {
        activity.presenter = recommendreceipt.RecommendPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: co.valmera.app.ui.common.videostore.genericfilters.allfilters.AllFiltersActivity) {
        activity.presenter = filters.FilterPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: co.valmera.app.ui.common.videostore.editCourse.subcategorySelection.MultiItemSelectActivity) {
        activity.presenter = id.ISelectItemPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    // ---- student batch details, homework and survey ----
    override fun inject(activity: co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity) {
        // Student batch details and homework details each get a new presenter; the KYC screen gets
        // nothing.
        activity.presenter = presenter.BatchDetailsPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    override fun inject(activity: co.valmera.app.ui.student.batchdetails.homework.StudentHomeworkDetailActivity) {
        activity.presenter = homework.HomeworkDetailPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    /**
     * Sets nothing.
     */
    override fun inject(activity: co.valmera.app.ui.student.onboardingKyc.StudentKycActivity) {
    }
    // ---- live classes ----
    override fun inject(activity: co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity) {
        // The live-classes screen is the only one in this group given a presenter.
        activity.presenter = co.valmera.app.ui.common.liveClasses.LiveClassesPresenter(dataManager, schedulerProvider, CompositeDisposable())
    }

    /**
     * This and the two folder overloads below set nothing.
     */
    override fun inject(activity: co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveActivity) {}

    override fun inject(activity: co.valmera.app.ui.common.liveClasses.GlobalFolderActivity) {}

    override fun inject(fragment: co.valmera.app.ui.common.liveClasses.GlobalFolderStructureFragment) {}
}
