package co.valmera.app.ui.antmedia.ui.session.activities

import chat.LiveChatFragment

/**
 * Each call creates a new chat panel instead of sharing one.
 */
internal object ChatFragmentFactory : () -> LiveChatFragment {
    override fun invoke(): LiveChatFragment = LiveChatFragment.newInstance()
}
