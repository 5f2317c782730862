/*
 * A process-wide map of link previews keyed by URL. get and put are synchronized so threads can
 * share it, and no entry is ever removed.
 */
package util

import linkpreview.LinkPreview

/** The link previews fetched so far, by url, so a link typed again shows at once. */
class Presenter private constructor() {
    private val previews = HashMap<String, LinkPreview>()

    @Synchronized
    fun get(url: String): LinkPreview? = previews[url]

    @Synchronized
    fun put(url: String, preview: LinkPreview) {
        previews[url] = preview
    }

    companion object {
        private val instance = Presenter()

        @JvmStatic
        fun getInstance() = instance
    }
}
