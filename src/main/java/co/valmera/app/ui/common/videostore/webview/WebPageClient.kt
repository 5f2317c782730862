/*
 * Relays WebView navigation events to an optional PageEventListener. A page start shows the view
 * and raises the loading flag, and a page finish clears the flag and scrolls to the top. A
 * resource error clears the flag only when the device reports no connectivity. Link taps never
 * fall through to the WebView's own handling: network URLs are loaded into the same view, and
 * every other scheme goes to the listener. With a null listener, every notification is a no-op but
 * in-view navigation still works.
 */
package co.valmera.app.ui.common.videostore.webview

import android.graphics.Bitmap
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import extensions.scrollToTop

import utils.NetworkUtils

/**
 * Custom WebViewClient implementation that manages loading state, error handling,
 * and URL navigation for embedded WebViews.
 *
 * Network URLs (HTTP/HTTPS) are loaded inside the WebView itself, while
 * non-network URLs (such as mailto:, tel:) are intercepted for external handling.
 *
 * It communicates page load events, errors, and external URL intercepts back to
 * the host via the [PageEventListener].
 *
 * @param listener Optional [PageEventListener] implementation for receiving
 *                 loading status events and external URL requests.
 */
class WebPageClient(private val listener: PageEventListener?) : WebViewClient() {

    /**
     * Callback invoked when a page finishes loading.
     *
     * This method notifies the [listener] that loading has stopped and scrolls
     * the WebView back to the top.
     *
     * @param view The [WebView] that has finished loading.
     * @param url The URL of the page that has finished loading.
     */
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        listener?.setLoading(false)
        // Runs after every finished load, including pages opened through shouldOverrideUrlLoading,
        // so each new page starts at the top rather than at the previous scroll offset.
        view.scrollToTop()
    }

    /**
     * Callback invoked when a page starts loading.
     *
     * This method makes the WebView visible and notifies the [listener] to
     * show a loading indicator in the UI.
     *
     * @param view The [WebView] that has started loading.
     * @param url The URL of the page starting to load.
     * @param favicon The favicon of the page if it already exists in cache.
     */
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The view is made visible here, at the start of loading, so it shows while content
        // streams in; nothing in this class hides it again.
        view.visibility = View.VISIBLE
        listener?.setLoading(true)
    }

    /**
     * Callback invoked when an error occurs while loading a web resource.
     *
     * If the network is unavailable, this method stops the loading state and
     * triggers [PageEventListener.onLoadError].
     *
     * @param view The [WebView] that encountered the error.
     * @param request The [WebResourceRequest] that failed.
     * @param error The [WebResourceError] describing the failure.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // Errors while connected only reach super, so the loading flag stays raised until
        // onPageFinished clears it. This callback also fires for failed subresources, so one
        // failing image while offline is enough to trigger onLoadError.
        if (!NetworkUtils.isConnected(view.context)) {
            listener?.setLoading(false)
            listener?.onLoadError()
        }
    }

    /**
     * Callback invoked when the WebView needs to decide how to handle a link.
     *
     * - If the URL is a network URL (HTTP/HTTPS), the WebView itself loads it.
     * - If the URL is an external scheme (e.g., `mailto:`, `tel:`, `market:`),
     *   it is forwarded to the [PageEventListener] for external handling.
     *
     * @return `true` to signify that the host application has handled the link,
     *         preventing the WebView from performing its default action.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (URLUtil.isNetworkUrl(url)) {
            view.loadUrl(url)
        } else {
            // With a null listener, a non-network URL is silently dropped, because the method
            // still returns true below.
            listener?.onExternalUrl(url)
        }
        // Always returning true means the WebView never navigates on its own. For network URLs,
        // the explicit loadUrl above performs the navigation and starts a fresh
        // onPageStarted/onPageFinished cycle.
        return true
    }

    /**
     * Interface to receive loading state and error callbacks from the [WebPageClient].
     */
    interface PageEventListener {

        /**
         * Notifies the listener of a change in the loading state.
         *
         * @param isLoading `true` when loading starts, `false` when it finishes or stops.
         */
        fun setLoading(isLoading: Boolean)

        /**
         * Notifies the listener that a load error has occurred while offline.
         */
        fun onLoadError()

        /**
         * Notifies the listener that an external URL scheme (e.g., mailto:, tel:)
         * was intercepted.
         *
         * @param url The intercepted URL string.
         */
        fun onExternalUrl(url: String)
    }
}
