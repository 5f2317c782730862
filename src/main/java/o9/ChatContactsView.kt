package o9

import co.valmera.app.data.model.chat.ChatContact
import mvp.MvpPresenter

/** The contact picker as its presenter sees it. */
interface ChatContactsView : MvpPresenter {
    fun onContactsLoaded(list: ArrayList<ChatContact>)
}
