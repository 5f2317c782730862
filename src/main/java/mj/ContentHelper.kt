package mj

/** Kinds of content a resource opens with. */
object ContentHelper {
    enum class ResourceContentType(val type: String) { YOUTUBE_HTML("YOUTUBE_HTML") }
}
