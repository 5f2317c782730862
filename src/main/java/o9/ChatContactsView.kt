/*
 * Gets the contact list, which is empty rather than null when the server sends none.
 */
package o9

import co.valmera.app.data.model.chat.ChatContact
import mvp.ScreenView

/** The contact picker as its presenter sees it. */
interface ChatContactsView : ScreenView {
    fun onContactsLoaded(list: ArrayList<ChatContact>)
}
