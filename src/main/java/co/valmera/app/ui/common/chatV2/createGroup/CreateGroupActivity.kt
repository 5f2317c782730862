/*
 * Lets the user name a group and create it from the participants passed in, or shows an existing
 * group as read-only. Participants arrive in the intent as a map from user id to ChatUser. Their
 * ids become the userIds of the create request, and their names fill the summary. On success the
 * activity announces the new conversation on the socket event bus and returns RESULT_OK. For an
 * existing group, the name field is disabled, the create button is hidden and the member list
 * comes from the server.
 */
package co.valmera.app.ui.common.chatV2.createGroup

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.databinding.ActivityCreateGroupBinding
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import events.GroupCreatedEvent

/**
 * Names a new group of the users picked in the recipient picker and creates it on the server. Back
 * returns the picked users and the name typed so far to the picker. Opened from a group chat
 * (PARAM_CONVERSATION_ID), it shows that group's name and its members as the server lists them.
 */
class CreateGroupActivity : BaseActivity() {
    private lateinit var binding: ActivityCreateGroupBinding
    /**
     * Keyed by user id, so each user is sent at most once in userIds.
     */
    private var participants = HashMap<Int, ChatUser>()

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateGroupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.create_group)
        (intent.getSerializableExtra("PARAM_PARTICIPANT_LIST") as? HashMap<Int, ChatUser>)?.let { participants = it }
        binding.etGroupName.setText(intent.getStringExtra("PARAM_GROUP_NAME"))
        binding.tvParticipants.text = participants.values.joinToString(", ") { it.name.orEmpty() }
        binding.btnCreate.setOnClickListener { createGroup() }
        // Runs last, so the existing group's name replaces the PARAM_GROUP_NAME text set above.
        intent.getStringExtra("PARAM_CONVERSATION_ID")?.let { showGroup(it) }
    }

    private fun showGroup(conversationId: String) {
        binding.etGroupName.setText(intent.getParcelableExtra<Conversation>("PARAM_CONVERSATION")?.conversationName)
        binding.etGroupName.isEnabled = false
        binding.btnCreate.visibility = android.view.View.GONE
        // The reply replaces the comma-separated summary with one name per line. A participant
        // without a name shows as an empty line.
        dataManager.getConversationParticipants(dataManager.getAccessToken(), conversationId, null, 100, 0,
            dataManager.getSelectedOrgId(), dataManager.getLoggedInUserId())
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ model ->
                binding.tvParticipants.text = model.participantsResponse?.participantList.orEmpty().joinToString("\n") { it.name.orEmpty() }
            }, { onError(RetrofitException.from(it).getErrorMessage()) })
    }

    private fun createGroup() {
        // The name is trimmed, so a name made only of spaces is sent as empty text.
        val body = JsonObject().apply {
            addProperty("name", binding.etGroupName.text.toString().trim())
            add("userIds", JsonArray().apply { participants.keys.forEach { add(it) } })
        }
        showProgressDialog()
        dataManager.createGroupConversation(dataManager.getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                dismissProgressDialog()
                val conversationId = response.getAsJsonObject("data").get("conversationId").asString
                // Other screens hear of the new conversation on the socket event bus before this
                // one closes.
                ValmeraApplication.getInstance().getSocketEvents().send(GroupCreatedEvent(conversationId))
                // The caller gets only a flag in extra_result_intent, not the conversation id.
                setResult(RESULT_OK, Intent().putExtra("extra_result_intent", 1))
                finish()
            }, {
                dismissProgressDialog()
                onError(RetrofitException.from(it).getErrorMessage())
            })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up goes through onBackPressed, so it returns the same result as the back key.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Viewing an existing group sends no result. Only the picker flow gets its state back.
        if (intent.hasExtra("PARAM_CONVERSATION_ID")) return super.onBackPressed()
        // Returns the participants and the name as typed, so the picker can restore both.
        // RESULT_OK is set here even though no group was created.
        setResult(RESULT_OK, Intent().putExtra("extra_selected_items", participants)
            .putExtra("PARAM_GROUP_NAME", binding.etGroupName.text.toString()))
        super.onBackPressed()
    }
}
