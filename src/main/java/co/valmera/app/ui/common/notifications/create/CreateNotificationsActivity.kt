/*
 * Builds a JSON body from the type and message fields and the batches chosen in
 * NotificationRecipientsActivity. It then calls createNotification, or updateNotification when an
 * edited notification carries an id. The picker's whole result Intent is kept, so its extras can
 * be read for the batch list and also passed back unchanged when the picker opens again. Requests
 * go into a local CompositeDisposable that onDestroy clears, so a reply arriving after the screen
 * is gone is not delivered to it.
 */
package co.valmera.app.ui.common.notifications.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import co.valmera.app.R
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.databinding.ActivityCreateNotificationsBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.NotificationRecipientsActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable

/**
 * Writes a notification and sends it to the batches picked in the audience picker (all students
 * when none); given PARAM_NOTIFICATION_DATA it edits that scheduled notification instead. Closes
 * with RESULT_OK once the server has it.
 */
class CreateNotificationsActivity : BaseActivity() {
    private lateinit var binding: ActivityCreateNotificationsBinding
    private val disposables = CompositeDisposable()
    /**
     * Set only from the launching intent; when it is present, its id turns the send into an
     * update.
     */
    private var notificationData: NotificationData? = null
    /** The audience picker's last answer; handed back to it so it opens on that selection. */
    private var recipients: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateNotificationsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.create_notification)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Editing prefills only the type and message. The picker opens with no preset selection
        // until it has answered once.
        notificationData = intent.getParcelableExtra("PARAM_NOTIFICATION_DATA")
        notificationData?.let {
            binding.etType.setText(it.type)
            binding.etMessage.setText(it.message)
        }
        binding.tvRecipients.setOnClickListener {
            val picker = Intent(this, NotificationRecipientsActivity::class.java)
            // On the first open, recipients is null and the picker receives no extras.
            recipients?.extras?.let { picker.putExtras(it) }
            startActivityForResult(picker, REQUEST_RECIPIENTS)
        }
        binding.btnSend.setOnClickListener { send() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker, or one that returns no data, leaves the previous selection in place.
        if (requestCode == REQUEST_RECIPIENTS && resultCode == RESULT_OK && data != null) {
            recipients = data
            // The label shows how many batches are selected; for example, three picked rows give
            // size_selected with 3.
            binding.tvRecipients.text = getString(R.string.size_selected, selectedBatches().size)
        }
    }

    private fun selectedBatches(): List<RecipientModel> =
        recipients?.getParcelableArrayListExtra<RecipientModel>("PARAM_SELECTED_BATCHES_ARRAY") ?: emptyList()

    override fun onDestroy() {
        // Clearing disposes any request still running, so its callbacks never reach the finished
        // screen.
        disposables.clear()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun send() {
        val message = binding.etMessage.text.toString().trim()
        // Only the message is required; an empty type is sent as an empty string.
        if (message.isEmpty()) {
            showSnackbar(getString(R.string.message_cant_empty))
            return
        }
        val body = JsonObject()
        body.addProperty("type", binding.etType.text.toString().trim())
        body.addProperty("message", message)
        // Only each recipient's value is sent, in the picker's order; for example, two picked
        // batches give a two-element array.
        body.add("batches", JsonArray().apply { selectedBatches().forEach { add(it.value) } })
        val id = notificationData?._id
        // A null id means a new notification; otherwise the same body is sent to
        // updateNotification along with that id.
        val call = if (id == null) dataManager.createNotification(dataManager.getAccessToken(), body)
        else dataManager.updateNotification(dataManager.getAccessToken(), id, body)
        // Shown before subscribing and dismissed on both paths, so it never stays up once an
        // answer arrives.
        showProgressDialog()
        disposables.add(
            call.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    dismissProgressDialog()
                    // RESULT_OK is set only after the server has accepted the notification.
                    setResult(Activity.RESULT_OK)
                    finish()
                }, {
                    dismissProgressDialog()
                    // On failure the screen stays open with the entered text, so the user can send
                    // again.
                    onError(RetrofitException.from(it).getErrorMessage())
                })
        )
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the picker's answer.
         */
        private const val REQUEST_RECIPIENTS = 144
    }
}
