/*
 * Prefills the editor with the notice's description. On Send it posts the new text together with
 * the notice's current attachments. On success it updates the same notice object and returns it
 * under the same key with RESULT_OK.
 */
package co.valmera.app.ui.tutor.composemessage

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.databinding.ActivityCreateMessageBinding
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.Gson
import com.google.gson.JsonObject

/** Composes the new text of a batch announcement (PARAM_NOTICE) and sends it as the notice's edit. */
class CreateMessageActivity : BaseActivity() {
    private lateinit var binding: ActivityCreateMessageBinding
    private var notice: NoticeHistoryItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateMessageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        notice = intent.getParcelableExtra("PARAM_NOTICE")
        binding.etMessage.setText(notice?.description)
        binding.btSend.setOnClickListener { sendEdit() }
    }

    private fun sendEdit() {
        // Without a notice in the intent, the button does nothing.
        val item = notice ?: return
        val text = binding.etMessage.text.toString()
        val body = JsonObject()
        body.addProperty("description", text)
        // The attachments go back as Gson serializes the item's list; this screen does not change
        // them.
        body.add("attachments", Gson().toJsonTree(item.attachments))
        showProgressDialog()
        dataManager.editNotice(dataManager.accessToken, item.id, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                dismissProgressDialog()
                showToastRes(R.string.announcement_edited)
                // The description is changed only after the server accepts the edit, so a failure
                // leaves the item as it was.
                item.description = text
                // putExtra writes onto the launch intent itself, so that intent, now carrying the
                // edited item, becomes the result.
                setResult(RESULT_OK, intent.putExtra("PARAM_NOTICE", item))
                finish()
            }, {
                dismissProgressDialog()
                onError(RetrofitException.from(it).getErrorMessage())
            })
    }
}
