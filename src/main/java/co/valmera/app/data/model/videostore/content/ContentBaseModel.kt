package co.valmera.app.data.model.videostore.content

/** A video, file or test of a course as a store page hands it over. */
class ContentBaseModel {
    var id: Int = -1
    var name: String? = null
    var url: String = ""
    var format: String? = null
    var lastSeek: Long = 0L
    var durationInMiliSecond: Long = 0L
    var videoTab: String = ""
    var contentHashId: String? = null
    var typeOfTest: Int? = null
}
