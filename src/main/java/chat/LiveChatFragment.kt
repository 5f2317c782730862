/*
 * Keeps the messages sent from this panel in sentMessages, which outlives the view, and replays
 * them into the message column whenever the view is recreated. Sending hands the trimmed text to
 * the hosting LiveSessionActivity's view model and then adds a local row.
 */
package chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.databinding.FragmentLiveChatBinding
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity

/**
 * The live room's chat panel: the messages sent from it and a field to send one to everyone in
 * the room through the room's view model. Empty text is not sent.
 */
class LiveChatFragment : Fragment() {
    /**
     * Cleared in onDestroyView so the fragment does not hold a destroyed view.
     */
    private var binding: FragmentLiveChatBinding? = null
    private val sentMessages = ArrayList<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentLiveChatBinding.inflate(inflater, container, false)
        this.binding = binding
        sentMessages.forEach { addMessageRow(binding, it) }
        binding.btnLiveChatSend.setOnClickListener { send(binding) }
        return binding.root
    }

    private fun send(binding: FragmentLiveChatBinding) {
        val text = binding.etLiveChatMessage.text.toString().trim()
        if (text.isEmpty()) return
        // Outside a LiveSessionActivity nothing is sent and the typed text stays in the field.
        val room = activity as? LiveSessionActivity ?: return
        room.mLiveSessionViewModel.sendRoomMessage(text)
        binding.etLiveChatMessage.setText("")
        sentMessages.add(text)
        addMessageRow(binding, text)
    }

    private fun addMessageRow(binding: FragmentLiveChatBinding, text: String) {
        val row = TextView(requireContext())
        row.text = getString(R.string.live_chat_you_said, text)
        binding.llLiveChatMessages.addView(row)
        // Posted so the scroll runs after the new row is laid out and reaches the bottom.
        binding.svLiveChatMessages.post { binding.svLiveChatMessages.fullScroll(View.FOCUS_DOWN) }
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance() = LiveChatFragment()
    }
}
