/*
 * Loads the page named by the EXT_GAME_URL extra in a WebView set up for interactive content:
 * JavaScript, DOM storage, cookies including third-party ones, and media that plays without a tap.
 * If the extra is missing or empty, it shows a toast and finishes instead. Links that the page
 * follows pass through the nested GameWebViewClient. That client keeps hosts on its short list,
 * and their subdomains, inside the WebView, and it sends every other link to another app through
 * an ACTION_VIEW intent. onDestroy clears the cache and destroys the WebView after the base class
 * has done its own teardown.
 */
package co.valmera.app.ui.common.game

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import java.net.MalformedURLException
import java.net.URL
import co.valmera.app.databinding.ActivityGameZopWebViewBinding

class GameZopWebViewActivity : BaseActivity() {

    private lateinit var binding: ActivityGameZopWebViewBinding
    private var gameUrl:String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGameZopWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Both the key and a non-empty value are required; otherwise the invalid_link string is
        // shown as a toast and the activity finishes without loading anything.
        if(intent.hasExtra("EXT_GAME_URL") && !TextUtils.isEmpty(
                intent.getStringExtra("EXT_GAME_URL")
            )) {
            gameUrl = intent.getStringExtra("EXT_GAME_URL")
            binding.webView.isSoundEffectsEnabled = true
            binding.webView.settings.javaScriptEnabled = true
            binding.webView.settings.javaScriptCanOpenWindowsAutomatically = true
            binding.webView.settings.setGeolocationEnabled(true)
            binding.webView.settings.useWideViewPort = true
            binding.webView.settings.loadWithOverviewMode = true
            binding.webView.settings.allowContentAccess = true
            binding.webView.settings.databaseEnabled = true
            binding.webView.settings.loadsImagesAutomatically = true
            CookieManager.getInstance().setAcceptCookie(true)
            // Alpha 1 out of 255 makes the background black but almost fully transparent.
            binding.webView.setBackgroundColor(Color.argb(1, 0, 0, 0))
            binding.webView.settings.domStorageEnabled = true
            binding.webView.settings.databaseEnabled = true
            val cookieManager =  CookieManager.getInstance()
            // Third-party cookies are switched on per WebView, unlike the process-wide
            // setAcceptCookie call above.
            cookieManager.setAcceptThirdPartyCookies(binding.webView, true)
            // An HTTPS page may not load HTTP resources.
            binding.webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            binding.webView.settings.mediaPlaybackRequiresUserGesture = false
            // This static call applies to every WebView in the app process, not only this one.
            WebView.setWebContentsDebuggingEnabled(false)

            binding.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            binding.webView.settings.allowFileAccess = false
            binding.webView.webViewClient = GameWebViewClient()
            // gameUrl was checked to be non-empty above, so the empty fallback only satisfies the
            // nullable type.
            binding.webView.loadUrl(gameUrl?:"")
        } else {
            showToast(getString(R.string.invalid_link))
            finish()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        binding.webView.clearCache(true)
        binding.webView.destroy()
    }

    private class GameWebViewClient : WebViewClient() {

        /**
         * Returning true for every link stops the WebView's own navigation, so allowed hosts load
         * only through the explicit view.loadUrl call. With a null view the link is dropped.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            super.shouldOverrideUrlLoading(view, url)

            // Stays empty when the link URL is null or malformed, so no domain matches and
            // the link goes to another app.
            var hostURl: String = ""

            try {
                // The host checked is that of the link being opened.
                val fullUrl = URL(url)
                hostURl = fullUrl.host
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }

            if (view != null) {
                // Game and payment pages stay in the WebView, anything else is handed to another app
                if (isHostOrSubdomain(hostURl, "gamezop.com") || isHostOrSubdomain(
                        hostURl, "securegw.paytm.in"
                    ) || isHostOrSubdomain(hostURl, "hdfcbank.com")
                ) {
                    view.loadUrl(url?:"")
                } else {
                    if (url != null) {
                        openExternalLink(view, url)
                    }
                }
            }

            return true
        }

        private fun isHostOrSubdomain(host: String, domain: String): Boolean {
            val normalizedHost = host.lowercase().trimEnd('.')
            return normalizedHost == domain || normalizedHost.endsWith(".$domain")
        }

        /**
         * Starts the ACTION_VIEW intent only when at least one activity can handle it, since
         * startActivity would otherwise throw. When none can, a long toast shows the
         * no_application_found string.
         */
        private fun openExternalLink(view: WebView, url: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

            val resInfoList = view.context.packageManager
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

            if (resInfoList.size > 0) {
                view.context.startActivity(intent)
            } else {
                Toast.makeText(
                    view.context,
                    ValmeraApplication.context.getString(R.string.no_application_found),
                    Toast.LENGTH_LONG
                ).show()
            }
        }


    }
}
