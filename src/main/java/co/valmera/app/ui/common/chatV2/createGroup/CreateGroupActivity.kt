package co.valmera.app.ui.common.chatV2.createGroup

import android.os.Bundle
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.databinding.ActivityCreateGroupBinding
import co.valmera.app.ui.base.BaseActivity
import io.reactivex.disposables.CompositeDisposable

/**
 * A group conversation's info (PARAM_CONVERSATION_ID, PARAM_CONVERSATION): its name and its members,
 * as the server lists them.
 */
class CreateGroupActivity : BaseActivity() {
    private lateinit var binding: ActivityCreateGroupBinding
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateGroupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.ivBack.setOnClickListener { finish() }
        val conversation = intent.getParcelableExtra<Conversation>("PARAM_CONVERSATION")
        binding.tvGroupName.text = conversation?.conversationName
        val conversationId = intent.getStringExtra("PARAM_CONVERSATION_ID") ?: return
        disposables.add(dataManager.getConversationParticipants(dataManager.accessToken, conversationId, null, 100, 0,
            dataManager.selectedOrgId, dataManager.loggedInUserId)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ model ->
                binding.tvMembers.text = model.participantsResponse?.participantList.orEmpty().joinToString("\n") { it.name.orEmpty() }
            }, { onError(it.message) }))
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
