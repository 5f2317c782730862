package models

/** A course in the offline downloads: its name and how many of its items are downloaded. */
class ContentSection(
    var courseId: Int,
    var courseName: String?,
    var downloadCount: Int
)
