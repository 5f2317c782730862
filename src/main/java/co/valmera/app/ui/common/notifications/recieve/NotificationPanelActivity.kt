/*
 * Shows the notifications screen: a tabbed ViewPager of NotificationListFragment pages, a create
 * button and an optional help-video panel, all shaped by the injected presenter. onCreate inflates
 * the binding, injects and attaches the presenter, and only then builds the views, because every
 * setup step queries the presenter. Tutors who can send notifications get Received, Sent and
 * Scheduled tabs plus the create button. Everyone else gets only the Received page, with the tab
 * strip and the button hidden. Counts arriving through onScheduledCountChanged retitle the third
 * tab.
 */
package co.valmera.app.ui.common.notifications.recieve

import adapters.BatchDetailsPagerAdapter
import analytics.Analytics
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity
import co.valmera.app.databinding.ActivityNotificationPanelBinding
import dialog.DeeplinkDialog
import co.valmera.app.ui.base.BasePresenter
import mvp.MvpView
import utils.AppConstants
import mj.DeeplinkHandler
import java.util.HashMap
import java.util.Locale
import javax.inject.Inject

class NotificationPanelActivity : BaseActivity(), NotificationListFragment.ScheduledCountListener {

    private lateinit var binding: ActivityNotificationPanelBinding

    @Inject
    lateinit var presenter: BasePresenter<MvpView>

    private var helpVideo: HelpVideoData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNotificationPanelBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initPresenter()
        setupViews()
    }

    private fun initPresenter() {
        // inject must run before onAttach because presenter is a lateinit field that inject fills.
        appComponent.inject(this)
        presenter.onAttach(this)
    }

    private fun setupViews() {
        setupToolbar()
        setupViewPager(binding.viewPagerNotifications)
        setupCreateButton()
        setupHelpVideo()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbarNotificationPanel)
        supportActionBar!!.setTitle(R.string.notification_text)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupViewPager(viewPager: ViewPager) {
        val viewPagerAdapter = BatchDetailsPagerAdapter(supportFragmentManager)
        viewPagerAdapter.addFragment(NotificationListFragment.newInstance("RECEIVED"),
                getString(R.string.received_notifications))
        // The tab order here fixes the indexes used elsewhere: Received is 0, Sent is 1 and
        // Scheduled is 2.
        if (presenter.isTutor() && presenter.canSendNotifications()) {
            viewPagerAdapter.addFragment(NotificationListFragment.newInstance("SENT"),
                    getString(R.string.sent_notifications))
            viewPagerAdapter.addFragment(NotificationListFragment.newInstance("SCHEDULED"),
                    getString(R.string.scheduled_notifications))
        }
        viewPager.adapter = viewPagerAdapter
        binding.tlNotificationPanel.setupWithViewPager(viewPager)
        // Registers a listener whose callbacks all do nothing.
        viewPager.addOnPageChangeListener(object : EmptyPageChangeListener() {})
    }

    private fun setupCreateButton() {
        if (presenter.isTutor() && presenter.canSendNotifications()) {
            binding.tlNotificationPanel.visibility = View.VISIBLE
            binding.fabCreateNotification.show()
            binding.fabCreateNotification.setOnClickListener(this::onCreateNotificationClick)
        } else {
            binding.tlNotificationPanel.visibility = View.GONE
            binding.fabCreateNotification.hide()
        }
    }

    /**
     * Picks the first non-null entry whose type is NOTIFICATION_BOTTOM. The panel shows only if
     * such an entry is found and the user is a tutor. When the list itself is null, neither the
     * visibility nor the click listener is touched, so the layout's default applies.
     */
    private fun setupHelpVideo() {
        val landingList = presenter.getHelpVideos()

        if (landingList != null) {
            for (data in landingList) {
                if (data != null && data.type == AppConstants.HelpVideoType.NOTIFICATION_BOTTOM.value) {
                    helpVideo = data
                    break
                }
            }

            if (helpVideo != null && presenter.isTutor()) {
                binding.pnlHelpVideoPlaylist.root.visibility = View.VISIBLE
                binding.pnlHelpVideoPlaylist.tvButtonText.text = helpVideo?.buttonText
            } else {
                binding.pnlHelpVideoPlaylist.root.visibility = View.GONE
            }

            // The listener is set even when the panel is hidden; onHelpVideoClick does nothing
            // while helpVideo is null.
            binding.pnlHelpVideoPlaylist.root.setOnClickListener {
                onHelpVideoClick(it)
            }
        }
    }

    /**
     * The toolbar's up arrow is routed here as well, so both simply finish the activity.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The analytics event is sent on every click. When the create-notification flag equals YES,
     * the create screen opens; for any other value, a dialog carrying a help-chat deeplink is
     * shown instead.
     */
    fun onCreateNotificationClick(view: View) {
        HashMap<String, Any>().apply {
            put("screen_name", "notification")
            put("tutor_id", presenter.dataManager.getTutorId())
            Analytics.sendEvent("create_notification_click", this, this@NotificationPanelActivity)
        }

        if (!isCreateRestricted()) {
            DeeplinkModel().apply {
                screen = "SCREEN_HELP_CHAT"
                paramOne = presenter.dataManager.getHelpChatParam()
                paramTwo = ""
                DeeplinkDialog(mContext = this@NotificationPanelActivity, deeplinkModel = this)
                        .show()
            }
        } else {
            startActivity(Intent(this@NotificationPanelActivity, CreateNotificationsActivity::class.java))
        }
    }

    fun onHelpVideoClick(view: View) {
        helpVideo?.run {
            DeeplinkHandler.DeeplinkLauncher.launch(this@NotificationPanelActivity, this)
        }
    }

    private fun isCreateRestricted() =
            presenter.getCreateNotificationFlag() == AppConstants.FlagValue.YES.value

    /**
     * Uses the same tutor check as the tab setup, so index 2 exists only when the Scheduled tab
     * does, and a null from getTabAt skips the update. Example: a count of 3 gives the scheduled
     * title followed by "(3)", while 0 or null gives the plain title.
     */
    override fun onScheduledCountChanged(scheduledCount: Int?) {
        if (presenter.isTutor() && presenter.canSendNotifications()) {
            // The scheduled tab is the third one and shows the pending count in its title
            binding.tlNotificationPanel.getTabAt(2)?.run {
                text = if ((scheduledCount ?: 0) > 0)
                    getString(R.string.scheduled_notifications) +
                            String.format(Locale.getDefault(), "(%d)", scheduledCount)
                else getString(R.string.scheduled_notifications)
            }
        }
    }

    companion object
}
