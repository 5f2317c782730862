/*
 * A course item the data manager keeps in its download list. It is Serializable, so it can travel
 * in a Bundle or an Intent. DownloadPresenter groups these records by courseId, removes them by
 * id, and renews a licence by id and url together.
 */
package models

import java.io.Serializable

/** One item of a course's content: a video or a document, with where it plays from. */
class ContentItem : Serializable {
    var id: String = ""
    var name: String? = null
    var url: String = ""
    var licenseUrl: String? = null

    // ---- offline downloads ----
    var description: String? = null
    var courseId: Int = 0
    var courseName: String? = null
    var subCourseId: Int = 0
    var contentType: String = ""
    var format: String? = null
    var drmScheme: String? = null
    /** Where the downloaded file is kept; 1 in isEncrypted when it is stored encrypted. */
    var filePath: String? = null
    var isEncrypted: Int = 0
    /** 0 queued, 2 downloading, 3 downloaded, 4 downloaded with its licence to renew; 1 (and others) not downloaded. */
    var downloadState: Int = 1
    var expiryDateCourse: Long = 0
    var downloadedAt: Long = 0
}
