/*
 * Loads the URL from the PARAM_CMS_URL extra into a JavaScript-enabled web view. Without that
 * extra the screen opens blank.
 */
package co.valmera.app.ui.student.cms.web

import android.os.Bundle
import android.webkit.WebViewClient
import co.valmera.app.databinding.ActivityCmsWebviewBinding
import co.valmera.app.ui.base.BaseActivity

/** A test's web page (attempt, solutions or the test library), shown inside the app. */
class CMSWebviewActivity : BaseActivity() {
    private lateinit var binding: ActivityCmsWebviewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCmsWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this web view instead of handing
        // links to a browser app.
        binding.webView.webViewClient = WebViewClient()
        intent.getStringExtra("PARAM_CMS_URL")?.let { binding.webView.loadUrl(it) }
    }
}
