/*
 * Turns calls from page JavaScript into host callbacks. Each call carries either a deeplink JSON
 * string or an action name with an optional JSON payload. Payloads are parsed by ModelParser, and
 * a null parse result ends the call silently. Action names are matched against the private
 * constants in the companion object. Methods annotated with JavascriptInterface are invoked on a
 * WebView background thread, so callback implementations that touch views must switch to the main
 * thread themselves. Several branches first check write-storage permission below Android Q and ask
 * for it instead of proceeding, so the page must repeat the call after the grant.
 */
package co.valmera.app.ui.common.videostore.webview

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface

import co.valmera.app.data.model.batch.overview.BatchDetailsModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.event.EventModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.videostore.content.ContentBaseModel

import permissions.PermissionRequest2

import extensions.isVideoFormat
import extensions.orFalse

import utils.AppConstants
import common.PermissionHelper

import genericfilter.GenericFiltersModel
import helpers.ModelParser

/**
 * When callbacks is null, every entry point still parses its input but triggers nothing.
 */
class WebViewJSBridge(
    private val callbacks: WebViewJSBridgeCallbacks?,
    private val helper: GenericFiltersModel
) {

    interface WebViewJSBridgeCallbacks {

        fun onPaymentDeeplink(deeplinkModel: DeeplinkModel?)

        fun onContactsDeeplink(deeplinkModel: DeeplinkModel?)

        /**
         * The bridge passes true only for ACTION_REQUEST_STORAGE_PERMISSION; every permission gate
         * and ACTION_CHECK_STORAGE_PERMISSION pass false.
         */
        fun requestStoragePermission(downloadFile: Boolean)

        fun openTest(contentModel: ContentBaseModel?, isReattempt: Boolean)

        fun downloadZip(videoDetailsModel: ContentBaseModel?)

        fun downloadAttachment(
            parentModel: ContentBaseModel?,
            attachment: Attachment?,
            isPdf: Boolean
        )
        /**
         * Used as the WRITE_EXTERNAL_STORAGE gate; the bridge maps a null callbacks result to
         * false via orFalse.
         */
        fun hasPermission(permissionStr: String): Boolean
        fun openDeeplink(deeplinkModel: DeeplinkModel?)
        fun onBuyNowClicked()
        fun onLiveDeeplink(deeplinkModel: DeeplinkModel)
        /**
         * The bridge supplies hashId only for content whose videoTab contains LIVE_CLASS.
         */
        fun playExoVideo(content: ContentBaseModel, hashId: String? = null)
        fun onImagePick(bundle: Bundle)
        fun onOfflineDownloadList(s: String)
        fun joinLiveClass(liveCard: BatchDetailsModel.LiveCard?)
        fun trackEvent(model: EventModel?)
        fun showTestStats(resultModel: ContentBaseModel)
        fun onFetchDefaultState()
        fun onRefreshTokenRequested()
        fun selectDefaultState(id: String)
        fun onWebBackEventAdded()
        fun onOfflineVideoAction(contentBaseModel: ContentBaseModel, isRemoveOfflineContent: Boolean)
        fun openWebView(deeplink: DeeplinkModel?)
        fun close()

        /**
         * Called by the bridge only from the image deeplink branch, with request code 2585.
         */
        fun requestPermissions(
            id: Int,
            vararg permissions: PermissionRequest2
        )
    }

    @JavascriptInterface
    fun onDeeplinkExecuted(deeplinkModel: String) {
        // An unparsable string yields null and the whole call is ignored; otherwise the screen
        // value picks the callback, and unknown screens go to openDeeplink.
        val deepLinkModel = ModelParser.parseDeeplink(deeplinkModel)
        deepLinkModel?.let { deepLink ->
            when (deepLink.screen) {
                "UTIL_PAYMENTS",
                "UTIL_PAYMENTS_V2" -> callbacks?.onPaymentDeeplink(
                    deepLink
                )

                "UTIL_CONTACTS" -> callbacks?.onContactsDeeplink(
                    deepLink
                )

                "UTIL_IMAGE_PICK" -> {
                    // The receiver must read the same keys: imgTitle carries paramOne and imgUrl
                    // carries paramTwo.
                    val bundle = Bundle()
                    bundle.putString("imgTitle", deepLink.paramOne)
                    bundle.putString("imgUrl", deepLink.paramTwo)
                    callbacks?.onImagePick(bundle)
                }

                "UTIL_SHARE_IMAGE_BASE64",
                "UTIL_DOWNLOAD_IMAGE",
                "UTIL_BASE64_TO_IMAGE",
                "UTIL_SHARE_IMAGE" -> {
                    // Permission is requested only when it is missing and the SDK is below Q; on Q
                    // and later the deeplink opens directly. When permission is requested, the
                    // deeplink itself is not forwarded or kept.
                    if (!callbacks?.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .orFalse() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    ) {
                        // 2585 is the storage permission request code
                        callbacks?.requestPermissions(2585,
                            *PermissionHelper.getPermissionEnums(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    }else{
                        callbacks?.openDeeplink(deepLink)
                    }
                }
                else -> callbacks?.openDeeplink(deepLink)
            }
        }
    }

    /**
     * JvmOverloads also generates a performAction(action) overload for JVM callers, with jsonStr
     * null. An action string matching no constant falls through the when with no effect.
     */
    @JvmOverloads
    @JavascriptInterface
    fun performAction(action: String, jsonStr: String? = null) {
        when (action) {
            ACTION_CLOSE -> callbacks?.close()
            ACTION_CHECK_STORAGE_PERMISSION -> callbacks?.requestStoragePermission(false)

            ACTION_REQUEST_STORAGE_PERMISSION -> callbacks?.requestStoragePermission(true)
            // The list is forwarded only when isVideoFormat returns true for the payload; a null
            // payload or any other string is ignored.
            ACTION_GET_OFFLINE_DOWNLOAD_LIST -> if(jsonStr?.isVideoFormat() == true){
                callbacks?.onOfflineDownloadList(jsonStr)
            }

            ACTION_PLAY_VIDEO -> {
                jsonStr?.let {
                    val contentModel = ModelParser.parseContent(jsonStr)
                    contentModel?.let {content->
                        if (content.lastSeek == content.durationInMiliSecond){
                            content.lastSeek = 0
                        }

                        // Only live-class content passes its contentHashId; other videos rely on
                        // the default null hashId.
                        if(content.videoTab.contains("LIVE_CLASS")){
                            callbacks?.playExoVideo(content, content.contentHashId)
                        }else{
                            callbacks?.playExoVideo(content)
                        }
                    }
                }
            }

            // Both actions share one parse; the boolean is true only for
            // ACTION_REMOVE_VIDEO_OFFLINE.
            ACTION_DOWNLOAD_VIDEO_OFFLINE, ACTION_REMOVE_VIDEO_OFFLINE ->{
                jsonStr?.let {
                    val contentBaseModel = ModelParser.parseContent(jsonStr)
                    contentBaseModel?.let {content->
                        callbacks?.onOfflineVideoAction(content,action==ACTION_REMOVE_VIDEO_OFFLINE)
                    }
                }
            }
            FETCH_DEFAULT_STATE -> callbacks?.onFetchDefaultState()
            SELECT_DEFAULT_STATE -> jsonStr?.let {
                val deepLink = ModelParser.parseDeeplinkV2(it)
                deepLink?.let {
                    // A missing paramOne is passed on as an empty string rather than stopping the
                    // call.
                    callbacks?.selectDefaultState(it.paramOne ?: "")
                }
            }

            ACTION_SHOW_TEST_STATS -> jsonStr?.let {
                ModelParser.parseContent(it)?.let { contentModel ->
                    callbacks?.showTestStats(contentModel)
                }
            }
            BUY_NOW_CLICKED ->{
                callbacks?.onBuyNowClicked()
            }
            ACTION_GET_REFRESH_TOKEN -> callbacks?.onRefreshTokenRequested()
            ACTION_WEB_BACK_EVENT_ADDED -> callbacks?.onWebBackEventAdded()
            // Attempt and reattempt differ only in the isReattempt flag. Only subjective tests
            // pass through the storage permission gate, and on a request the test is not opened.
            ACTION_TEST_ATTEMPT, ACTION_TEST_REATTEMPT -> {
                jsonStr?.let {
                    val parsedModel = ModelParser.parseContent(jsonStr)
                    parsedModel?.let { testModel ->
                        when (testModel.typeOfTest) {
                            AppConstants.TestType.SUBJECTIVE.value -> {
                                if (!callbacks?.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        .orFalse() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                                ) {
                                    callbacks?.requestStoragePermission(false)
                                } else {
                                    callbacks?.openTest(testModel, action == ACTION_TEST_REATTEMPT)
                                }
                            }

                            else -> callbacks?.openTest(testModel, action == ACTION_TEST_REATTEMPT)
                        }
                    }
                }
            }

            ACTION_DOWNLOAD_FILE, ACTION_DOWNLOAD_PDF_OFFLINE -> {
                // This branch parses jsonStr without the null check used by the other payload
                // branches.
                val videoModel = ModelParser.parseContent(jsonStr)
                videoModel?.let { contentBaseModel ->
                    if (!callbacks?.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .orFalse() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    ) {
                        callbacks?.requestStoragePermission(false)
                        // The return leaves performAction entirely, so no download of any format
                        // starts until the page calls again.
                        return
                    }
                    // Format matching is exact: "pdf" becomes an attachment with isPdf true, "zip"
                    // goes to downloadZip, other video formats become an attachment with isPdf
                    // false, and anything else is ignored.
                    when (contentBaseModel.format) {
                        "pdf" -> {
                            // The attachment copies name, url and id from the content; the video
                            // branch below uses the same mapping.
                            val attachment = Attachment()
                            attachment.fileName = contentBaseModel.name
                            attachment.url = contentBaseModel.url
                            attachment.id = contentBaseModel.id
                            callbacks?.downloadAttachment(contentBaseModel, attachment, true)
                        }

                        "zip" -> {
                            callbacks?.downloadZip(contentBaseModel)
                        }

                        else -> {
                            if (contentBaseModel.format.isVideoFormat() == true) {
                                val attachment = Attachment()
                                attachment.fileName = contentBaseModel.name
                                attachment.url = contentBaseModel.url
                                attachment.id = contentBaseModel.id
                                callbacks?.downloadAttachment(contentBaseModel, attachment, false)
                            }
                        }
                    }
                }
            }

            OPEN_GO_LIVE -> jsonStr?.let {
                val deeplink = ModelParser.parseDeeplinkV2(jsonStr)
                deeplink?.let { deeplinkModel ->
                    if(deeplinkModel.screen == "ZOOM_V2_LIVE_JOIN_WEBVIEW"){
                        val liveCard = ModelParser.parseLiveCard(deeplinkModel.paramOne)
                        liveCard?.let { card ->
                            callbacks?.joinLiveClass(card)
                        }
                    }else{
                        // Every other screen arriving through OPEN_GO_LIVE goes to onLiveDeeplink.
                        callbacks?.onLiveDeeplink(deeplinkModel)
                    }

                }
            }

            OPEN_WEBVIEW -> jsonStr?.let {
                val deeplink = ModelParser.parseDeeplinkV2(jsonStr)
                deeplink?.let { deeplinkModel ->
                    callbacks?.openWebView(deeplinkModel)
                }
            }
        }
    }

    @JavascriptInterface
    fun onDeeplinkExecutedV2(deeplinkStr: String?) {
        // Unlike onDeeplinkExecuted, this entry point accepts null, uses the V2 parser, and has no
        // image, share or permission handling; both payment screens go to the same callback.
        val deepLinkModel = deeplinkStr?.let { ModelParser.parseDeeplinkV2(it) }
        deepLinkModel?.let { deepLink ->
            when (deepLink.screen) {
                "UTIL_PAYMENTS" -> callbacks?.onPaymentDeeplink(
                    deepLink
                )

                "UTIL_PAYMENTS_V2" -> callbacks?.onPaymentDeeplink(
                    deepLink
                )

                else -> callbacks?.openDeeplink(deepLink)
            }
        }
    }

    @JavascriptInterface
    fun onGTMEvent(eventJson: String?) {
        // eventJson may be null; the event is tracked only when parsing produces a model.
        val event = ModelParser.parseEvent(eventJson)
        event?.let {
            callbacks?.trackEvent(event)
        }
    }
    /**
     * Each value equals its own name, and page script must send these exact, case-sensitive
     * strings as the action argument of performAction.
     */
    companion object {
        private const val ACTION_CLOSE = "ACTION_CLOSE"
        private const val ACTION_CHECK_STORAGE_PERMISSION = "ACTION_CHECK_STORAGE_PERMISSION"
        private const val ACTION_REQUEST_STORAGE_PERMISSION = "ACTION_REQUEST_STORAGE_PERMISSION"
        private const val ACTION_PLAY_VIDEO = "ACTION_PLAY_VIDEO"
        private const val ACTION_GET_OFFLINE_DOWNLOAD_LIST = "ACTION_GET_OFFLINE_DOWNLOAD_LIST"
        private const val FETCH_DEFAULT_STATE = "FETCH_DEFAULT_STATE"
        private const val SELECT_DEFAULT_STATE = "SELECT_DEFAULT_STATE"
        private const val ACTION_TEST_ATTEMPT = "ACTION_TEST_ATTEMPT"
        private const val ACTION_TEST_REATTEMPT = "ACTION_TEST_REATTEMPT"
        private const val ACTION_DOWNLOAD_FILE = "ACTION_DOWNLOAD_FILE"
        private const val OPEN_GO_LIVE = "OPEN_GO_LIVE"
        private const val BUY_NOW_CLICKED = "BUY_NOW_CLICKED"
        private const val OPEN_WEBVIEW = "OPEN_WEBVIEW"
        private const val ACTION_DOWNLOAD_PDF_OFFLINE = "ACTION_DOWNLOAD_PDF_OFFLINE"
        private const val ACTION_DOWNLOAD_VIDEO_OFFLINE = "ACTION_DOWNLOAD_VIDEO_OFFLINE"
        private const val ACTION_REMOVE_VIDEO_OFFLINE = "ACTION_REMOVE_VIDEO_OFFLINE"
        private const val ACTION_SHOW_TEST_STATS = "ACTION_SHOW_TEST_STATS"
        private const val ACTION_WEB_BACK_EVENT_ADDED = "ACTION_WEB_BACK_EVENT_ADDED"
        private const val ACTION_GET_REFRESH_TOKEN = "ACTION_GET_REFRESH_TOKEN"
    }
}
