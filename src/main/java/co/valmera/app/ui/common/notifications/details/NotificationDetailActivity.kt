/*
 * Shows one notification read from the launching intent, with a status badge, optional text, date
 * and image fields, and a horizontal strip of recipients. onCreate inflates the binding, attaches
 * the presenter and then reads the intent; if no notification arrives the screen backs out before
 * any views are filled. The options menu offers delete, which goes through the presenter, and
 * edit, which opens the create screen for a result. A successful delete or a successful edit both
 * set RESULT_OK and finish, so the caller can tell the list changed.
 */
package co.valmera.app.ui.common.notifications.details

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity
import co.valmera.app.databinding.ActivityNotificationDetailBinding
import downloads.AppDownloadsAdapter
import javax.inject.Inject
import notificationdetail.NotificationDetailPresenter
import notificationdetail.NotificationDetailView
import utils.DateUtils2
import utils.ImageLoader

class NotificationDetailActivity : BaseActivity(), AppDownloadsAdapter.AppDownloadsListener, NotificationDetailView {

    @Inject
    lateinit var presenter: NotificationDetailPresenter<NotificationDetailView>
    lateinit var binding: ActivityNotificationDetailBinding

    private var notificationData: NotificationData? = null
    private var adapter: AppDownloadsAdapter? = null
    /**
     * Defaults to scheduled; only an explicit "SENT" type flips it, and it decides both the badge
     * and whether editing is offered.
     */
    private var isScheduled = true

    // Closes this screen once the edit screen reports success
    private val editLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                setResult(RESULT_OK)
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before readIntent, since setupViews writes straight into it.
        binding = ActivityNotificationDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupInjection()
        readIntent(intent)
    }

    private fun readIntent(intent: Intent) {
        notificationData = intent.getParcelableExtra("PARAM_NOTIFICATION_DATA")

        // A missing PARAM_TYPE, or any value other than "SENT", leaves the screen treated as
        // scheduled.
        if (intent.hasExtra("PARAM_TYPE") && intent.getStringExtra("PARAM_TYPE") == "SENT") {
            isScheduled = false
        }

        // With no parcelable extra nothing is drawn and the screen closes at once, so later code
        // may assume notificationData is set.
        notificationData?.let {
            setupViews()
        } ?: onBackPressed()
    }

    private fun setupInjection() {
        getAppComponent().inject(this)
        presenter.onAttach(this)
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.notification_text)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    @SuppressLint("SetTextI18n")
    private fun setupViews() {
        setupToolbar()

        if (isScheduled) {
            binding.layoutNotification.tvStatus.text = getString(R.string.scheduled_notifications)
            binding.layoutNotification.tvStatus.setTextColor(ContextCompat.getColor(this, R.color.absent_red))
            binding.layoutNotification.tvStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.lightred))
            binding.layoutNotification.tvStatus.visibility = View.VISIBLE
        } else {
            binding.layoutNotification.tvStatus.text = getString(R.string.sent_notifications)
            binding.layoutNotification.tvStatus.setTextColor(ContextCompat.getColor(this, R.color.present_green))
            binding.layoutNotification.tvStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.lightgreen))
            binding.layoutNotification.tvStatus.visibility = View.VISIBLE
        }

        // Starts empty and is filled at the end of this method from the recipients string; this
        // activity is passed as the listener for removal attempts.
        adapter = AppDownloadsAdapter(this, ArrayList(), false, this)
        binding.rvRecipients.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvRecipients.adapter = adapter

        // Empty or null type and message are hidden with GONE so the card collapses around them.
        if (!TextUtils.isEmpty(notificationData?.type)) {
            binding.layoutNotification.tvType.text = notificationData?.type
        } else {
            binding.layoutNotification.tvType.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(notificationData?.message)) {
            binding.layoutNotification.tvMessage.text = notificationData?.message
        } else {
            binding.layoutNotification.tvMessage.visibility = View.GONE
        }

        val notificationDate = notificationData?.notificationDate
        // Unlike the fields above, a missing date uses INVISIBLE, keeping its row's space so the
        // layout does not shift.
        if (!TextUtils.isEmpty(notificationDate)) {
            binding.layoutNotification.tvDate.text = DateUtils2.formatDate(notificationDate!!, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            binding.layoutNotification.tvDate.visibility = View.VISIBLE
            binding.layoutNotification.ivDateIcon.visibility = View.VISIBLE
        } else {
            binding.layoutNotification.tvDate.visibility = View.INVISIBLE
            binding.layoutNotification.ivDateIcon.visibility = View.INVISIBLE
        }

        // The icon always loads, falling back to the read-notification drawable when the URL is
        // absent.
        ImageLoader.loadImage(
            binding.layoutNotification.ivIcon,
            notificationData?.iconUrl,
            R.drawable.ic_notification_read
        )

        val imageUrl = notificationData?.imageUrl
        if (!TextUtils.isEmpty(imageUrl)) {
            binding.layoutNotification.ivImage.visibility = View.VISIBLE
            ImageLoader.loadImage(
                binding.layoutNotification.ivImage,
                notificationData?.imageUrl,
                R.drawable.course_placeholder
            )
        } else {
            binding.layoutNotification.ivImage.visibility = View.GONE
        }

        // The creator line needs both a tutor name and a creation time; if either is empty the
        // whole line is hidden.
        if (!TextUtils.isEmpty(notificationData?.tutorName)
            && !TextUtils.isEmpty(notificationData?.createdAt)
        ) {

            binding.tvCreatedBy.text = String.format(
                getString(R.string.created_by_at),
                notificationData?.tutorName,
                DateUtils2.formatDate(notificationData?.createdAt!!, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            )
            binding.tvCreatedBy.visibility = View.VISIBLE
        } else {
            binding.tvCreatedBy.visibility = View.GONE
        }

        // Recipients arrive as one comma-separated string, e.g. "a,b,c" becomes three chips; parts
        // are not trimmed, so "a, b" yields "a" and " b".
        if (!TextUtils.isEmpty(notificationData?.recipients)) {
            val list = (notificationData?.recipients!!.split(","))
            adapter?.setItems(ArrayList(list))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_delete, menu)
        // Sent notifications can still be deleted but not edited.
        if (!isScheduled) {
            menu.findItem(R.id.option_edit).isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.option_delete -> {
                // Nothing happens without an _id; the result arrives later through onDeleteSuccess
                // or onDeleteError.
                notificationData?.let {
                    it._id?.let { it1 -> presenter.deleteNotification(it1) }
                }
            }
            R.id.option_edit -> {
                if (notificationData != null) {
                    val intent = Intent(this, CreateNotificationsActivity::class.java)
                    // Reuses the same extra key this screen reads, so the create screen receives
                    // the notification to prefill.
                    intent.putExtra("PARAM_NOTIFICATION_DATA", notificationData)
                    editLauncher.launch(intent)
                }
            }
        }

        // Delete and edit fall through to the superclass instead of returning true, so its result
        // is what the system receives for them.
        return super.onOptionsItemSelected(item)
    }

    /**
     * The strip is read-only here; a removal attempt only shows a message and the list is left
     * unchanged.
     */
    override fun onRecipientRemoved(position: Int) {
        showToastRes(R.string.you_cant_edit_this)
    }

    override fun onDeleteSuccess() {
        showToast(getString(R.string.notification_deleted))
        // Signals the caller that the notification is gone so it can refresh before this screen
        // closes.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onDeleteError() {
        showToast(getString(R.string.cant_delete_this_notification))
    }

    companion object

}
