/*
 * Shows one tab of notifications, scheduled, received or sent, chosen by the argument given to
 * newInstance, in a paged RecyclerView with an empty state and pull-to-refresh. onCreateView
 * inflates the layout, injects dependencies and registers the fragment with the presenter.
 * initViews then sets the empty-state art, requests the first page, and wires the adapter, scroll
 * paging and refresh. The presenter reports back through onNotificationsLoaded, refreshList and
 * the refresh-indicator methods. A click either opens the detail screen, whose OK result reloads
 * the list, or marks a received item read and launches its deeplink. The host must implement
 * ScheduledCountListener, or onAttach throws.
 */
package co.valmera.app.ui.common.notifications.recieve

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.data.model.notifications.NotificationResponse
import co.valmera.app.ui.common.notifications.details.NotificationDetailActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import d9.BaseFragment
import hb.NotificationPresenter
import hb.NotificationView
import javax.inject.Inject
import co.valmera.app.databinding.NotificationListBinding
import utils.AppConstants
import mj.DeeplinkHandler

class NotificationListFragment : BaseFragment(), NotificationView,
    NotificationListAdapter.OnNotificationClickListener {

    /**
     * Unread total taken from the latest non-empty page; the mark-all-read button acts only while
     * it is positive.
     */
    private var unreadCount = 0
    /**
     * Host activity contract: onAttach requires it, and every non-null loaded response passes its
     * scheduledCount through it.
     */
    interface ScheduledCountListener {
        fun onScheduledCountChanged(unreadCount: Int?)
    }

    private var scheduledCountListener: ScheduledCountListener? = null

    private lateinit var binding: NotificationListBinding
    @Inject
    lateinit var presenter: NotificationPresenter<NotificationView>
    /**
     * Created in initViews and null before then; updateEmptyState asserts it non-null, so calling
     * that earlier throws.
     */
    private var adapter: NotificationListAdapter? = null

    /**
     * First non-null help video whose type equals the notification-center help type, found by
     * loadNotificationCenterVideo.
     */
    private var notificationCenterVideo: HelpVideoData? = null
    /**
     * Read from the arguments in initViews; the branches below expect "SCHEDULED", "RECEIVED" or
     * "SENT".
     */
    var notificationType: String? = null
        private set

    companion object {
        /**
         * Stores the type under PARAM_TYPE_VIEW, which initViews reads back with a non-null
         * assertion, so an instance built without this argument fails there.
         */
        fun newInstance(type: String): NotificationListFragment {
            val fragment = NotificationListFragment()
            val args = Bundle()
            args.putString("PARAM_TYPE_VIEW", type)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = NotificationListBinding.inflate(inflater, container, false)
        // Injection runs before the view is returned, so presenter is set, and presenter.onAttach
        // registers this fragment as the view for callbacks.
        injectDependencies(binding.root)
        return binding.root
    }

    fun injectDependencies(root: View?) {
        getAppComponent().inject(this)
        presenter.onAttach(this)
    }

    override fun initViews(view: View) {

        // Kept hidden until a load result decides, through updateEmptyState, whether the list is
        // empty.
        binding.emptyState.visibility = View.GONE

        notificationType = arguments!!.getString("PARAM_TYPE_VIEW")
        // Each branch picks the empty-state image and texts; only RECEIVED sets the unread text
        // and wires mark-all-read, and any other value leaves the layout defaults.
        when (notificationType) {
            "SCHEDULED" -> {
                binding.emptyImage.setImageDrawable(
                    ContextCompat.getDrawable(
                        context!!,
                        R.drawable.ic_paper_plane
                    )
                )
                binding.emptyTitle.text = context?.getText(R.string.notification_empty_title_SCHEDULED)
                binding.emptyText.text = context?.getText(R.string.notification_empty_text_SCHEDULED)
            }
            "RECEIVED" -> {
                binding.emptyImage.setImageDrawable(
                    ContextCompat.getDrawable(
                        context!!,
                        R.drawable.ic_alarm
                    )
                )
                binding.emptyTitle.text = context?.getText(R.string.notification_empty_title_RECEIVED)
                binding.emptyText.text = context?.getText(R.string.notification_empty_text_RECEIVED)
                binding.unreadText.text = context?.getText(R.string.no_new_notifications_string)

                binding.markAllRead.setOnClickListener {
                    val eventAttributes: HashMap<String, Any?> = HashMap()
                    // With no unread items the click does nothing; otherwise the presenter marks
                    // everything read and the swipe spinner is shown.
                    if (unreadCount > 0) {
                        eventAttributes["isValidAction"] = true
                        presenter.markAllAsRead()
                        binding.swipeRefresh.isRefreshing = true
                    }
                }
            }
            "SENT" -> {
                binding.emptyImage.setImageDrawable(
                    ContextCompat.getDrawable(
                        context!!,
                        R.drawable.ic_paper_plane
                    )
                )
                binding.emptyTitle.text = context?.getText(R.string.notification_empty_title_SENT)
                binding.emptyText.text = context?.getText(R.string.notification_empty_text_SENT)
            }
            else -> {
            }
        }

        loadNotificationCenterVideo()
        // The first request passes the type lowercased, so "RECEIVED" becomes "received"; the
        // paging, refresh and result-driven calls pass it unchanged.
        presenter.loadNotifications(isRefresh = false, type = notificationType!!.lowercase())

        // Initialize Adapter
        adapter = NotificationListAdapter(
            context!!,
            arrayListOf(),
            notificationType,
            this
        )

        // Initialize RecyclerView
        binding.recyclerView.layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // The cast holds because a LinearLayoutManager is installed above.
                val linearLayoutManager = (recyclerView.layoutManager) as LinearLayoutManager
                val visibleItemPosition = linearLayoutManager.findLastVisibleItemPosition()

                val size = binding.recyclerView.adapter
                // Example: with 20 items and the last visible index 19, 19 + 1 == 20, so the end
                // of the list has been reached.
                val isLastItemVisible = size != null && visibleItemPosition + 1 == size.itemCount

                // onScrolled fires repeatedly, so isLoading and hasMorePages stop duplicate or
                // pointless page requests.
                if (isLastItemVisible && !presenter.isLoading() && presenter.hasMorePages()) {
                    presenter.loadNotifications(
                        isRefresh = false,
                        type = notificationType
                    )
                }
            }
        })
        binding.swipeRefresh.setOnRefreshListener {
            // isRefresh true asks for the list from the start; the swipe spinner is cleared at
            // once, and showRefreshIndicator can set it again.
            presenter.loadNotifications(isRefresh = true, type = notificationType)
            binding.swipeRefresh.isRefreshing = false
        }
    }

    override fun onNotificationClicked(notificatioResponse: NotificationData) {
        val eventAttributes: HashMap<String, Any?> = HashMap()
        // notificationType and _id are asserted non-null, so a click with either missing throws
        // before any navigation.
        eventAttributes["notificationType"] = notificationType!!
        eventAttributes["notificationTitle"] = notificatioResponse.type.toString()
        eventAttributes["notificationId"] = notificatioResponse._id!!

        // SCHEDULED and SENT open the same detail screen with the same extras under request code
        // 101, which onActivityResult matches to reload on RESULT_OK.
        when (notificationType) {
            "SCHEDULED" -> {
                val detailIntent = Intent(activity, NotificationDetailActivity::class.java)
                detailIntent.putExtra(
                    "PARAM_TYPE",
                    notificationType
                )
                detailIntent.putExtra(
                    "PARAM_NOTIFICATION_DATA",
                    notificatioResponse
                )
                startActivityForResult(detailIntent, 101)
            }

            "SENT" -> {
                val detailIntent = Intent(activity, NotificationDetailActivity::class.java)
                detailIntent.putExtra(
                    "PARAM_TYPE",
                    notificationType
                )
                detailIntent.putExtra(
                    "PARAM_NOTIFICATION_DATA",
                    notificatioResponse
                )
                startActivityForResult(detailIntent, 101)
            }

            "RECEIVED" -> {
                // An isRead of 0 marks the item read, then posts a full reload 1000 ms later on
                // the calling thread's looper.
                if (notificatioResponse.isRead == 0) {
                    presenter.markAsRead(notificatioResponse._id)
                    Handler().postDelayed(
                        { presenter.loadNotifications(true, notificationType) },
                        1000
                    )
                }
                //launch the deeplink
                notificatioResponse.deeplink?.let {
                    // The deeplink text is parsed as JSON into a DeeplinkModel and launched with
                    // the user type from the presenter's dataManager; any parse or launch
                    // exception is recorded to Crashlytics and the click ends there.
                    if (!TextUtils.isEmpty(notificatioResponse.deeplink)) {
                        try {
                            val deeplinkType =
                                object :
                                    TypeToken<DeeplinkModel>() {}.type
                            val deeplinkModel =
                                Gson().fromJson<DeeplinkModel>(
                                    notificatioResponse.deeplink,
                                    deeplinkType
                                )
                            if (deeplinkModel != null) {
                                eventAttributes["isDeeplink"] = true
                                DeeplinkHandler.launchDeeplink(
                                    requireContext(),
                                    deeplinkModel,
                                    presenter.dataManager.getUserType()
                                )

                            }
                        } catch (ex: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(ex)
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onNotificationsLoaded(isRefresh: Boolean, response: NotificationResponse?) {

        try {

            // A null list leaves the adapter as is, apart from the clear on refresh, and only the
            // empty state is updated.
            val notifications = response?.notificationResponseList
            response?.let {
                scheduledCountListener?.onScheduledCountChanged(it.scheduledCount)
            }

            presenter.setLoading(false)

            // A refresh clears the old rows before appending; otherwise each page is appended
            // after the previous ones.
            if (isRefresh) adapter?.clear()
            if (notifications != null) {
                adapter?.addItems(notifications)
                // Unread count and texts change only for non-empty pages, so an empty page keeps
                // the previous unreadCount.
                if (notifications.size > 0) {
                   unreadCount = response.unreadCount
                    if (unreadCount > 0) {
                        if (notificationType == "RECEIVED") {
                            // The count picks the plural form and fills its placeholder, so 3
                            // yields the form for three with 3 inserted.
                            binding.unreadText.text =
                                resources.getQuantityString(
                                    R.plurals.x_new_notifications,
                                    response.unreadCount,
                                    response.unreadCount
                                )
                            binding.markAllRead.text =
                                context?.getText(R.string.mark_all_as_read_string)
                        }
                    } else {
                        if (notificationType == "RECEIVED") {
                            binding.unreadText.text =
                                context?.getText(R.string.no_new_notifications_string)
                            binding.markAllRead.text = context?.getText(R.string.all_read_string)
                        }
                    }
                }

                if ((adapter?.itemCount ?: 0) > 0) {
                    if (notificationType == "RECEIVED") binding.markAllReadContainer.visibility = View.VISIBLE
                }
            }

            // updateEmptyState shows the empty state when the item count is below the threshold:
            // RECEIVED uses 1, so only zero items count as empty; other types use 2, so a single
            // scheduled item still shows the empty state, because 1 < 2.
            if (notificationType == "RECEIVED") updateEmptyState(1) else updateEmptyState(2)
        } catch (_: Exception) {}
    }

    override fun showRefreshIndicator() {
        // Only flips the spinner when its state differs, leaving an existing refresh animation
        // alone.
        if (binding.swipeRefresh != null && !binding.swipeRefresh.isRefreshing) {
            binding.swipeRefresh.isRefreshing = true
        }
    }

    override fun hideRefreshIndicator() {
        if (binding.swipeRefresh != null && binding.swipeRefresh.isRefreshing) {
            binding.swipeRefresh.isRefreshing = false
        }
    }

    /**
     * Requires adapter to be set; for RECEIVED the mark-all-read bar is toggled opposite to the
     * empty state.
     */
    fun updateEmptyState(emptyCount: Int) {
        if (adapter!!.itemCount < emptyCount) {
            binding.emptyState.visibility = View.VISIBLE
            if (notificationType == "RECEIVED") binding.markAllReadContainer.visibility = View.GONE
        } else {
            binding.emptyState.visibility = View.GONE
            if (notificationType == "RECEIVED") binding.markAllReadContainer.visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the detail screen launched with request code 101 returning RESULT_OK triggers a
        // full reload.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            presenter.loadNotifications(true, notificationType)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ScheduledCountListener) {
            scheduledCountListener = context as ScheduledCountListener?
        } else {
            // After a successful attach the listener is always set; a host without the interface
            // is rejected here.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    /**
     * After redrawing the rows, the empty state is shown or hidden according to the item count.
     */
    override fun refreshList() {
        // Redraws every row, then reapplies the same empty-state thresholds as
        // onNotificationsLoaded.
        if (binding.recyclerView != null && binding.emptyState != null) {
            binding.recyclerView.adapter!!.notifyDataSetChanged()
            if (notificationType == "RECEIVED") updateEmptyState(1) else updateEmptyState(2)
        }
    }

    fun loadNotificationCenterVideo() {

            // When getHelpVideos returns null nothing here runs, so the help row keeps its layout
            // visibility and gets no click listener.
            presenter.getHelpVideos()?.run {

                //filtering notification center video from the list
                for (video in this) {
                    if (video != null && video.type == AppConstants.HelpVideoType.NOTIFICATION_CENTER.value) {
                        notificationCenterVideo = video
                        // Stopping at the first match keeps the earliest notification-center video
                        // in the list.
                        break
                    }
                }

                //set data to the help layout view
                if (notificationCenterVideo != null && presenter.isHelpVideoEnabled()) {
                    // The row is shown only when a matching video exists and the presenter reports
                    // help videos enabled; the button shows that video's buttonText.
                    binding.helpVideo.root.visibility = View.VISIBLE
                    binding.helpVideo.helpVideoButton.text = notificationCenterVideo?.buttonText
                } else {
                    binding.helpVideo.root.visibility = View.GONE
                }

                // The listener is attached even when the row is hidden, and launches only while
                // both a video and a host activity exist.
                binding.helpVideo.root.setOnClickListener {
                    notificationCenterVideo?.let { video ->
                        activity?.let { activity ->
                            DeeplinkHandler.DeeplinkLauncher.launch(activity, video)
                        }
                    }
                }
            }
    }

}
