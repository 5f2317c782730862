/*
 * Loads one address into a web view only when its host matches the app's configured server, then
 * answers the page's bridge calls. Calls that reach the page go back as JavaScript through
 * sendToPage, and page events from WebPageClient drive the progress bar and the error toast. Back
 * goes first to the page once it has asked for it, then to the web view's history, then to the
 * activity.
 */
package co.valmera.app.ui.common.videostore.webview

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.batch.overview.BatchDetailsModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.event.EventModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.databinding.ActivityStoreWebViewBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import analytics.Analytics
import android.Manifest
import common.PermissionHelper
import config.AppConfig
import genericfilter.GenericFiltersModel
import mj.DeeplinkHandler
import permissions.PermissionRequest2

/**
 * A store page in a web view. The page talks to the app through [WebViewJSBridge] (as "Android"):
 * videos open in the player, files and links the app has no screen for open in the device's viewer.
 */
class StoreWebViewActivity : BaseActivity(), WebViewJSBridge.WebViewJSBridgeCallbacks, WebPageClient.PageEventListener {

    private lateinit var binding: ActivityStoreWebViewBinding
    lateinit var bridge: WebViewJSBridge
    /**
     * Set when the page registers its own back handling; from then on back presses go to the page.
     */
    private var backHandledByPage = false
    /**
     * The id the page chose with selectDefaultState, handed back on onFetchDefaultState; empty
     * until then.
     */
    private var defaultStateId = ""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStoreWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val url = intent.getStringExtra(PARAM_URL)
        // A missing or empty address closes the screen with a toast before anything is loaded.
        if (url.isNullOrEmpty()) {
            showToastRes(R.string.invalid_link)
            finish()
            return
        }
        // Only the app's own server gets the bridge, which hands out the access token; any other
        // address opens in the device's viewer.
        if (Uri.parse(url).host != Uri.parse(AppConfig.baseUrl).host) {
            openUrl(url)
            finish()
            return
        }
        // The bridge is made only once both checks pass, so it is never set on a screen that
        // finished early.
        bridge = WebViewJSBridge(this, GenericFiltersModel())
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        // The page reaches the bridge as window.Android; the web view must have JavaScript on for
        // that.
        binding.webView.addJavascriptInterface(bridge, "Android")
        binding.webView.webViewClient = WebPageClient(this)
        binding.webView.loadUrl(url)
    }

    private fun openUrl(url: String?) {
        if (url.isNullOrEmpty()) return
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    // The bridge calls in on the page's JavaBridge thread; the web view, toasts and deeplinks are
    // used on the main thread.
    private fun sendToPage(function: String, value: String) = runOnUiThread {
        // The value goes in single quotes as the one argument of a page function, so
        // onFetchDefaultState before any choice calls onDefaultStateFetched('').
        binding.webView.evaluateJavascript("javascript:$function('$value')", null)
    }

    override fun setLoading(isLoading: Boolean) {
        binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onLoadError() {
        showToastRes(R.string.no_internet_connection)
    }

    override fun onExternalUrl(url: String) = openUrl(url)

    override fun onPaymentDeeplink(deeplinkModel: DeeplinkModel?) = openDeeplink(deeplinkModel)

    override fun onContactsDeeplink(deeplinkModel: DeeplinkModel?) = openDeeplink(deeplinkModel)

    override fun openDeeplink(deeplinkModel: DeeplinkModel?) {
        // Every deeplink callback ends here; a null model is ignored, and the handler runs on the
        // main thread with the user type.
        deeplinkModel?.let { runOnUiThread { DeeplinkHandler.openDeeplink(this, it, dataManager.getUserType()) } }
    }

    override fun onLiveDeeplink(deeplinkModel: DeeplinkModel) = openDeeplink(deeplinkModel)

    override fun openWebView(deeplink: DeeplinkModel?) {
        // paramOne is taken as the address of a new store page, which passes the same host check.
        deeplink?.paramOne?.let { startActivity(createIntent(this, it)) }
    }

    override fun requestStoragePermission(downloadFile: Boolean) {
        // Asks for write storage through the legacy permission path under request code 2585.
        requestPermissions(2585, *PermissionHelper.getPermissionEnums(Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    override fun requestPermissions(id: Int, vararg permissions: PermissionRequest2) {
        requestPermissionsLegacy(id, *permissions)
    }

    override fun hasPermission(permissionStr: String) = isPermissionGranted(permissionStr)

    override fun openTest(contentModel: ContentBaseModel?, isReattempt: Boolean) = openUrl(contentModel?.url)

    override fun showTestStats(resultModel: ContentBaseModel) = openUrl(resultModel.url)

    override fun downloadZip(videoDetailsModel: ContentBaseModel?) = openUrl(videoDetailsModel?.url)

    override fun downloadAttachment(parentModel: ContentBaseModel?, attachment: Attachment?, isPdf: Boolean) = openUrl(attachment?.url)

    override fun onOfflineVideoAction(contentBaseModel: ContentBaseModel, isRemoveOfflineContent: Boolean) = openUrl(contentBaseModel.url)

    /**
     * The page is always told there are no offline downloads.
     */
    override fun onOfflineDownloadList(s: String) = sendToPage("onOfflineDownloadList", "[]")

    override fun onImagePick(bundle: Bundle) = openUrl(bundle.getString("imgUrl"))

    /**
     * Live classes can't be joined from this screen; the user only gets an error toast.
     */
    override fun joinLiveClass(liveCard: BatchDetailsModel.LiveCard?) = runOnUiThread {
        showToastRes(R.string.error_loading)
    }

    /** The video plays in the app's player from where the page says it was left. */
    override fun playExoVideo(content: ContentBaseModel, hashId: String?) {
        startActivity(OnlineExoPlayerActivity.createIntent(this, content.url, content.name, null)
            .putExtra(OnlineExoPlayerActivity.PARAM_LAST_SEEK, content.lastSeek))
    }

    override fun trackEvent(model: EventModel?) {
        // An event without a name is dropped; one without attributes goes with an empty map.
        model?.eventName?.let { Analytics.trackEvent(it, model.attributes ?: HashMap(), this) }
    }

    override fun onBuyNowClicked() {
        // The caller gets RESULT_OK as the sign that buy now was chosen on the page.
        setResult(RESULT_OK)
        finish()
    }

    override fun onFetchDefaultState() = sendToPage("onDefaultStateFetched", defaultStateId)

    override fun selectDefaultState(id: String) {
        defaultStateId = id
    }

    /**
     * With no stored token the page gets an empty string.
     */
    override fun onRefreshTokenRequested() = sendToPage("onRefreshToken", dataManager.getAccessToken().orEmpty())

    override fun onWebBackEventAdded() {
        backHandledByPage = true
    }

    override fun close() = finish()

    override fun onBackPressed() {
        when {
            // The page's onBackPressed function decides; the activity does nothing more.
            backHandledByPage -> binding.webView.evaluateJavascript("javascript:onBackPressed()", null)
            binding.webView.canGoBack() -> binding.webView.goBack()
            else -> super.onBackPressed()
        }
    }

    companion object {
        const val PARAM_URL = "PARAM_URL"

        fun createIntent(context: android.content.Context, url: String): Intent =
            Intent(context, StoreWebViewActivity::class.java).putExtra(PARAM_URL, url)
    }
}
