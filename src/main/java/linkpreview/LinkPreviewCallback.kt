/*
 * Implemented by callers of LinkPreviewLoader, which calls both methods on its worker thread.
 */
package linkpreview

/** Hears the preview of a link, or that none could be had. */
interface LinkPreviewCallback {
    fun onPreviewLoaded(linkData: LinkPreview, isLinkPreviewAvailable: Boolean)
    fun onPreviewFailed()
}
