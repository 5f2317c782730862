/*
 * DownloadPresenter fills these: the courses from fetchCourses, one course from openCourse, and
 * items by name from fetchDownloads. retryFetch comes once a licence batch is synced.
 */
package mvp

import models.ContentItem
import models.ContentSection

/** The offline downloads screens: the downloaded courses, and one course's items. */
interface OfflineDownloadView : ScreenView {
    fun onContentGroupsLoaded(groups: ArrayList<ContentSection>)
    fun onItemsUpdated(contentItem: ArrayList<ContentItem>, name: String?)
    fun showFetchedItems(items: ArrayList<ContentItem>)
    fun retryFetch()
    /** The server answered again: leave the no-internet layout and show the downloads. */
    fun onEmptyState2()
}
