/*
 * Each fetchPreview call starts a new thread that downloads the page with one shared OkHttpClient,
 * reads the preview fields with regexes and calls back on that thread. Callers must therefore move
 * to the main thread before touching views. Any exception, including a malformed URL, ends in
 * onPreviewFailed.
 */
package linkpreview

import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.concurrent.thread

/** Fetches a page on a worker thread and reads its title, description and image (og: tags, else <title>). */
class LinkPreviewLoader {
    private val client = OkHttpClient()

    fun fetchPreview(callback: LinkPreviewCallback, url: String) {
        thread {
            try {
                // use closes the response; a missing body becomes an empty page, which yields a
                // preview with no fields.
                val page = client.newCall(Request.Builder().url(url).build()).execute().use { it.body?.string().orEmpty() }
                val title = meta(page, "og:title") ?: Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE).find(page)?.groupValues?.get(1)
                val preview = LinkPreview(title?.trim(), meta(page, "og:description") ?: meta(page, "description"), listOfNotNull(meta(page, "og:image")))
                // Availability depends only on a non-blank title.
                callback.onPreviewLoaded(preview, !title.isNullOrBlank())
            } catch (e: Exception) {
                callback.onPreviewFailed()
            }
        }
    }

    /**
     * Only matches tags where property or name comes before content. Example: <meta
     * property="og:title" content="Hi"> gives "Hi".
     */
    private fun meta(page: String, name: String): String? =
        Regex("<meta[^>]+(?:property|name)=[\"']$name[\"'][^>]+content=[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
            .find(page)?.groupValues?.get(1)
}
