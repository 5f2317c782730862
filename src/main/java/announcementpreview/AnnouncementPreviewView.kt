/*
 * The presenter's callbacks for edit and delete results, plus the batch identifier its analytics
 * use.
 */
package announcementpreview

import mvp.ScreenView

/** The announcement preview screen as its presenter sees it. */
interface AnnouncementPreviewView : ScreenView {
    fun onNoticeEdited(newContentText: String)
    fun onNoticeDeleted()
    fun getBatchIdentifier(): String?
}
