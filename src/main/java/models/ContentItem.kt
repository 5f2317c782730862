package models

import java.io.Serializable

/** One item of a course's content: a video or a document, with where it plays from. */
class ContentItem : Serializable {
    var id: String? = null
    var name: String? = null
    var url: String? = null
    var licenseUrl: String? = null
}
