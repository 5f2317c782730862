package announcementpreview

import mvp.MvpPresenter

/** The announcement preview screen as its presenter sees it. */
interface AnnouncementPreviewView : MvpPresenter {
    fun onNoticeEdited(newContentText: String)
    fun onNoticeDeleted()
    fun getBatchIdentifier(): String?
}
